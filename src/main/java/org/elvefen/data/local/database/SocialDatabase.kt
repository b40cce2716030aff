/*
 * Declares the Room database through its entity list and one abstract accessor per DAO. Room
 * supplies the subclass that creates the tables and implements each accessor. Each DAO it returns,
 * such as SubscriptionPostDao_Impl, runs against this database.
 */
package org.elvefen.data.local.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import org.elvefen.business.worktimesettings.dao.WorkTimeSettingsDao
import org.elvefen.data.local.Converters
import org.elvefen.data.local.dao.ContactsBirthdayDao
import org.elvefen.data.local.dao.RecommendationReelsDao
import org.elvefen.data.local.dao.SocialDao
import org.elvefen.data.local.dao.StickerSearchDao
import org.elvefen.data.local.dao.SubscriptionPostDao
import org.elvefen.data.local.entity.RecommendationReelsEntity
import org.elvefen.data.local.entity.SubscriptionPostEntity
import org.elvefen.report.dao.ReportCategoryDao
import org.elvefen.report.models.ComplaintCategory
import org.elvefen.request.models.ContactsBirthdayResponse
import org.elvefen.request.models.MyProfileData
import org.elvefen.request.models.StickerSearchHistoryData
import org.elvefen.request.models.TimeZonesList
import org.elvefen.request.models.UserReportCategory

/**
 * The social layer's local Room database (schema version 43, see SocialDatabase_Impl): the cached
 * own profile, report categories, time zones, contacts' birthdays, the first pages of the home feed
 * and of recommended reels, and the sticker search history.
 */
@Database(
    entities = [
        MyProfileData::class,
        ComplaintCategory::class,
        TimeZonesList::class,
        ContactsBirthdayResponse::class,
        RecommendationReelsEntity::class,
        SubscriptionPostEntity::class,
        StickerSearchHistoryData::class,
        UserReportCategory::class,
    ],
    version = 43,
    exportSchema = false,
)
/**
 * Registers Converters for the whole database, so object fields such as profiles, media lists and
 * reposts in every entity listed above can map to column values.
 */
@TypeConverters(Converters::class)
abstract class SocialDatabase : RoomDatabase() {
    abstract fun socialDao(): SocialDao

    abstract fun reportCategoryDao(): ReportCategoryDao

    abstract fun workTimeSettingsDao(): WorkTimeSettingsDao

    abstract fun contactsBirthdayDao(): ContactsBirthdayDao

    abstract fun stickerSearchDao(): StickerSearchDao

    /**
     * Returns the DAO behind subscription_posts, whose insert aborts on a duplicate id.
     */
    abstract fun subscriptionPostDao(): SubscriptionPostDao

    /**
     * Gives access to the recommendation_reels table, which has the same columns as
     * subscription_posts.
     */
    abstract fun recommendationReelsDao(): RecommendationReelsDao
}
