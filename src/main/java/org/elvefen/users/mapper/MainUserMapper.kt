/*
 * Turns fetched users and categories into the item lists that UserAdapter draws. mapUserMain
 * builds one section of PopularUser items titled s, then appends one section per category from
 * mapCategoryUserMain. The two search-history mappers each wrap all the given users in a single
 * container item. Null inputs give empty lists or empty containers instead of failing.
 */
package org.elvefen.users.mapper

import org.elvefen.request.models.Category
import org.elvefen.request.models.UserModel
import org.elvefen.users.model.MainUserModel
import org.elvefen.users.model.PopularUser
import org.elvefen.users.model.UserByCategory
import org.elvefen.users.model.UserRecommendedHistory
import org.elvefen.users.model.UserSearchHistory
import org.elvefen.users.model.UserSearchRecommended
import org.elvefen.users.model.UserWithFooter

class MainUserMapper {

    fun mapUserMain(
        s: String,
        account: List<UserModel>,
        categories: List<Category>?,
    ): List<MainUserModel> {
        val list = mutableListOf<MainUserModel>()

        list.add(
            MainUserModel(
                title = s,
                users = account.map { PopularUser(it) }
            ))

        // Categories are appended after the popular section, so the popular section is always
        // first.
        list.addAll(mapCategoryUserMain(categories))

        return list
    }

    fun mapCategoryUserMain(
        categories: List<Category>?,
    ): List<MainUserModel> {
        val list = mutableListOf<MainUserModel>()

        // With null categories this returns an empty list, so mapUserMain yields only the popular
        // section.
        if (categories == null) return list

        // Every category becomes a section even when it has no accounts, and null accounts become
        // an empty users list. Only these sections carry a categoryId.
        categories.forEach { category ->
            list.add(
                MainUserModel(
                    title = category.name,
                    categoryId = category.id,
                    users = (category.accounts ?: emptyList()).map { UserByCategory(it) }
                )
            )
        }

        return list
    }

    fun mapSearchHistoryUsers(
        users: List<UserModel>?
    ): List<UserWithFooter> {
        val list = mutableListOf<UserWithFooter>()

        val usersHistory = mutableListOf<UserSearchHistory>()

        users?.forEach {
            usersHistory.add(UserSearchHistory(it))
        }

        // Always adds exactly one UserWithFooter, even when users is null or empty.
        list.add(
            UserWithFooter(
                users = usersHistory
            )
        )

        return list
    }

    fun mapSearchHistoryRecommendedUsers(
        users: List<UserModel?>?
    ): List<UserRecommendedHistory>{
        val list = mutableListOf<UserRecommendedHistory>()

        val usersHistory = mutableListOf<UserSearchRecommended>()

        // Null entries in the list are not filtered out and are passed straight to
        // UserSearchRecommended.
        users?.forEach {
            usersHistory.add(UserSearchRecommended(it))
        }

        list.add(
            UserRecommendedHistory(
                recommendedUsers = usersHistory
            )
        )

        return list
    }
}
