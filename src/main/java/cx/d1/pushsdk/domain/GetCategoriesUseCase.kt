/*
 * Hands a categories fetch to the repository unchanged, so success runs on NetworkClient's thread
 * or not at all.
 */
package cx.d1.pushsdk.domain

import cx.d1.pushsdk.data.model.Categories
import cx.d1.pushsdk.data.repository.D1PushSdkRepository

class GetCategoriesUseCase(private val repository: D1PushSdkRepository) {

    operator fun invoke(version: Long, success: (Categories) -> Unit) {
        repository.getCategories(version, success)
    }
}
