/*
 * Room type converters that store lists, maps and model objects as JSON text through Gson and
 * parse them back. Each from/to pair must stay symmetric, so changing a model's fields changes how
 * rows already stored will decode. Null handling differs by pair: some keep SQL NULL, some write
 * the JSON text null, and several readers turn null or empty text into an empty list. Generic
 * collections pass a TypeToken so Gson keeps the element type.
 */
package org.elvefen.data.local

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.elvefen.domain.model.Media
import org.elvefen.domain.model.Profile
import org.elvefen.domain.model.TargetAd
import org.elvefen.report.models.Complaint
import org.elvefen.request.models.AvatarsModel
import org.elvefen.request.models.BusinessCategory
import org.elvefen.request.models.MembershipType
import org.elvefen.request.models.Product
import org.elvefen.request.models.Repost
import org.elvefen.request.models.TargetStatus
import org.elvefen.request.models.TimeZone
import org.elvefen.request.models.WeekDay

class Converters {

  /**
   * Shared instance used by the string-list, Profile, Media, Product, TargetAd, Repost,
   * TargetStatus and AvatarsModel converters; the other methods build a Gson per call.
   */
  private val gson = Gson()

  @TypeConverter
  fun fromComplaintList(value: List<Complaint>): String {
    val gson = Gson()
    // The anonymous TypeToken subclass captures List<Complaint> so the element type survives
    // erasure when serialising and parsing.
    val type = object : TypeToken<List<Complaint>>() {}.type
    return gson.toJson(value, type)
  }

  @TypeConverter
  fun toComplaintList(value: String): List<Complaint> {
    val gson = Gson()
    val type = object : TypeToken<List<Complaint>>() {}.type
    return gson.fromJson(value, type)
  }

  // JSON -> List<String>?
  @TypeConverter
  fun fromStringList(value: String?): List<String>? {
    val listType = object : TypeToken<List<String>>() {}.type
    // A null column stays null without touching Gson; stored text null also parses to null.
    return value?.let { gson.fromJson(it, listType) }
  }

  @TypeConverter
  fun fromListString(list: List<String>?): String? = gson.toJson(list)

  @TypeConverter
  fun fromStringMap(value: String): Map<String, String> {
    val type = object : TypeToken<Map<String, String>>() {}.type
    return Gson().fromJson(value, type)
  }

  @TypeConverter
  fun fromMapString(map: Map<String, String>): String {
    return Gson().toJson(map)
  }

  // Преобразование List<MembershipType> в строку JSON для хранения в базе данных
  @TypeConverter
  fun fromMembershipTypeList(membershipTypes: List<MembershipType>? = listOf()): String {
    val gson = Gson()
    val type = object : TypeToken<List<MembershipType>>() {}.type
    // A null list is stored as the text null, which toMembershipTypeList turns into an empty list.
    return gson.toJson(membershipTypes, type)
  }

  // Преобразование строки JSON обратно в List<MembershipType>
  @TypeConverter
  fun toMembershipTypeList(membershipTypesString: String?): List<MembershipType> {
    return if (!membershipTypesString.isNullOrEmpty()) {
      val gson = Gson()
      val type = object : TypeToken<List<MembershipType>>() {}.type
      // The elvis covers JSON null: the text null parses to null and becomes an empty list.
      gson.fromJson(membershipTypesString, type) ?: listOf()
    } else {
      listOf() // Возвращаем пустой список, если строка пуста
    }
  }

  @TypeConverter
  fun fromBusinessCategory(businessCategory: BusinessCategory?): String? {
    val gson = Gson()
    // A null category is stored as the text null, not SQL NULL; toBusinessCategory parses it back
    // to null.
    return gson.toJson(businessCategory)
  }

  @TypeConverter
  fun toBusinessCategory(value: String?): BusinessCategory? {
    // Null or empty text returns null without calling Gson.
    return if (!value.isNullOrEmpty()) {
      val gson = Gson()
      val type = object : TypeToken<BusinessCategory>() {}.type
      gson.fromJson(value, type)
    } else {
      null
    }
  }

  // Преобразование List<TimeZone> в строку JSON
  @TypeConverter
  fun fromTimeZoneList(value: List<TimeZone>?): String {
    val gson = Gson()
    val type = object : TypeToken<List<TimeZone>>() {}.type
    return gson.toJson(value, type)
  }

  // Преобразование строки JSON обратно в List<TimeZone>
  @TypeConverter
  fun toTimeZoneList(value: String): List<TimeZone>? {
    val gson = Gson()
    val type = object : TypeToken<List<TimeZone>>() {}.type
    // Unlike the week-day reader, this one has no empty fallback, so the text null yields a null
    // list.
    return gson.fromJson(value, type)
  }

  @TypeConverter
  fun fromSelfTimeZone(selfTimeZone: TimeZone?): String? {
    // The explicit check keeps a null zone as SQL NULL instead of the text null.
    return if (selfTimeZone != null) Gson().toJson(selfTimeZone) else null
  }

  @TypeConverter
  fun toSelfTimeZone(timeZoneString: String?): TimeZone? {
    // A plain Class token is enough because TimeZone is not generic.
    return if (timeZoneString != null) Gson().fromJson(timeZoneString, TimeZone::class.java) else null
  }

  // Преобразование List<WeekDay> в строку JSON
  @TypeConverter
  fun fromWeekDayList(weekDays: List<WeekDay>?): String {
    val gson = Gson()
    val type = object : TypeToken<List<WeekDay>>() {}.type
    return gson.toJson(weekDays, type)
  }

  // Преобразование строки JSON обратно в List<WeekDay>
  @TypeConverter
  fun toWeekDayList(weekDaysString: String?): List<WeekDay> {
    val gson = Gson()
    // Traced cases: null or empty text gives an empty list, [] gives an empty list, and null text
    // parses to null, which the elvis also turns into an empty list.
    return if (!weekDaysString.isNullOrEmpty()) {
      gson.fromJson<List<WeekDay>>(
        weekDaysString,
        object : TypeToken<List<WeekDay>>() {}.type
      ) ?: emptyList()
    } else {
      emptyList()
    }
  }

  // Для преобразования Profile
  @TypeConverter
  fun fromProfile(profile: Profile?): String? {
    // let skips serialisation, so a null profile stays SQL NULL.
    return profile?.let { gson.toJson(it) }
  }

  @TypeConverter
  fun toProfile(profileString: String?): Profile? {
    return profileString?.let { gson.fromJson(it, Profile::class.java) }
  }

  // Для преобразования List<Media>
  @TypeConverter
  fun fromMediaList(mediaList: List<Media>?): String? {
    // Serialises using the list's runtime class; toMediaList supplies the List<Media> type to read
    // it back.
    return mediaList?.let { gson.toJson(it) }
  }

  @TypeConverter
  fun toMediaList(mediaString: String?): List<Media>? {
    return mediaString?.let {
      val type = object : TypeToken<List<Media>>() {}.type
      // Without this TypeToken Gson would not know the element type is Media.
      gson.fromJson(it, type)
    }
  }

  // Для преобразования Product
  @TypeConverter
  fun fromProduct(product: Product?): String? {
    return product?.let { gson.toJson(it) }
  }

  @TypeConverter
  fun toProduct(productString: String?): Product? {
    return productString?.let { gson.fromJson(it, Product::class.java) }
  }

  // Для преобразования TargetAd
  @TypeConverter
  fun fromTargetAd(target: TargetAd?): String? {
    return target?.let { gson.toJson(it) }
  }

  @TypeConverter
  fun toTargetAd(targetString: String?): TargetAd? {
    return targetString?.let { gson.fromJson(it, TargetAd::class.java) }
  }

  // Для преобразования Repost
  @TypeConverter
  fun fromRepost(repost: Repost?): String? {
    return repost?.let { gson.toJson(it) }
  }

  @TypeConverter
  fun toRepost(json: String?): Repost? {
    return json?.let { gson.fromJson(it, Repost::class.java) }
  }

  // Для преобразования TargetStatus
  @TypeConverter
  fun fromTargetStatus(status: TargetStatus?): String? {
    return status?.let { gson.toJson(it) }
  }

  @TypeConverter
  fun toTargetStatus(statusString: String?): TargetStatus? {
    return statusString?.let { gson.fromJson(it, TargetStatus::class.java) }
  }

  @TypeConverter
  fun fromAvatarsModel(model: AvatarsModel?): String? = model?.let { gson.toJson(it) }

  @TypeConverter
  fun toAvatarsModel(json: String?): AvatarsModel? = json?.let { gson.fromJson(it, AvatarsModel::class.java) }
}
