/*
 * Builds the AuthV2Protos.AccountAttributes message for Auth V2 and wraps it together with the
 * profile key and FCM token used to build it. The two public factory entry points choose a profile
 * key, either the one stored for a number or a new one. createForProfileKey then reads the FCM
 * token and registration IDs and calls create. create assembles capped device metadata, service
 * capabilities and discoverability, then runs validate on the built message, which throws
 * IllegalStateException if a required part is missing. toChatApiCapabilities converts the
 * capabilities of a built message for the chat API.
 */
package org.elvefen.authv2.data

import android.app.Application
import com.google.protobuf.ByteString
import org.elvefen.base.ui.AndroidUtilities
import org.signal.libsignal.zkgroup.profiles.ProfileKey
import org.thoughtcrime.securesms.AppCapabilities
import org.thoughtcrime.securesms.crypto.ProfileKeyUtil
import org.thoughtcrime.securesms.gcm.FcmUtil
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.registration.RegistrationRepository
import org.thoughtcrime.securesms.util.TextSecurePreferences
import org.whispersystems.signalservice.api.account.AccountAttributes
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

/**
 * Builds the account attributes from the app's existing registration,
 * profile-key, service-capability, and device-metadata contracts.
 */
class AuthV2AccountAttributesFactory(
    private val application: Application,
) {
    /**
     * Always uses the key getProfileKey returns for this number; unlike createForDiscoverableLogin
     * it neither checks the number format nor falls back to a new key.
     */
    fun createForCurrentInstall(e164: String): PreparedAuthV2AccountAttributes {
        val registrationRepository = RegistrationRepository(application)
        val profileKey = registrationRepository.getProfileKey(e164)
        return createForProfileKey(registrationRepository, profileKey)
    }

    /**
     * Creates attributes for a discoverable login. A valid E.164 phone-number hint
     * reuses its stored profile key; otherwise a new profile key is created.
     */
    fun createForDiscoverableLogin(e164Hint: String? = null): PreparedAuthV2AccountAttributes {
        // The hint must be a plus sign, a first digit from 1 to 9 and 6 to 31 more digits, so
        // "+15551234567" looks up its stored key, while "15551234567" or a null hint gets a key
        // from ProfileKeyUtil.createNew.
        val registrationRepository = RegistrationRepository(application)
        val profileKey = e164Hint
            ?.takeIf { it.matches(Regex("""^\+[1-9][0-9]{6,31}$""")) }
            ?.let(registrationRepository::getProfileKey)
            ?: ProfileKeyUtil.createNew()
        return createForProfileKey(registrationRepository, profileKey)
    }

    private fun createForProfileKey(
        registrationRepository: RegistrationRepository,
        profileKey: ProfileKey,
    ): PreparedAuthV2AccountAttributes {
        // A missing token becomes null, which create turns into fetchesMessages = true; the same
        // value is returned in the wrapper, so callers see what was sent.
        val fcmToken = FcmUtil.getToken(application).orElse(null)
        return PreparedAuthV2AccountAttributes(
            attributes = create(
                profileKey = profileKey,
                fcmToken = fcmToken,
                registrationId = registrationRepository.registrationId,
                pniRegistrationId = registrationRepository.pniRegistrationId,
            ),
            profileKey = profileKey,
            fcmToken = fcmToken,
        )
    }

    fun create(
        profileKey: ProfileKey,
        fcmToken: String?,
        registrationId: Int,
        pniRegistrationId: Int,
    ): AuthV2Protos.AccountAttributes {
        // A negative ID fails here with IllegalArgumentException before any device data is read;
        // validate repeats the checks on the built message with check.
        require(registrationId >= 0) { "Invalid Auth V2 registration ID" }
        require(pniRegistrationId >= 0) { "Invalid Auth V2 PNI registration ID" }

        // Missing mobile info or meta yields empty strings rather than unset fields, so DeviceMeta
        // and MobileDeviceInfo are always set, and each string is cut to 1024 characters.
        val deviceInfo = AndroidUtilities.getDeviceInfo(application).deviceInfo
        val mobileDeviceInfo = deviceInfo.mobile
        val meta = mobileDeviceInfo?.meta
        val deviceMeta = AuthV2Protos.DeviceMeta.newBuilder()
            .setLocale(meta?.locale.orEmpty().limit(MAX_DEVICE_FIELD_LENGTH))
            .setTimezone(meta?.timezone.orEmpty().limit(MAX_DEVICE_FIELD_LENGTH))
            .setModel(meta?.model.orEmpty().limit(MAX_DEVICE_FIELD_LENGTH))
            .setVersion(meta?.version.orEmpty().limit(MAX_DEVICE_FIELD_LENGTH))
            .build()
        val mobile = AuthV2Protos.MobileDeviceInfo.newBuilder()
            .setDeviceId(mobileDeviceInfo?.deviceId.orEmpty().limit(MAX_DEVICE_FIELD_LENGTH))
            .setMeta(deviceMeta)
            .build()
        // The first 64 attributes are taken before filtering, so ones with blank names still count
        // toward the cap. An attribute with a null or blank name is dropped, names are cut to 128
        // characters, and each attribute keeps at most 64 values of up to 1024 characters.
        val userDeviceInfo = AuthV2Protos.DeviceInfo.newBuilder()
            .setMobile(mobile)
            .addAllEnvironmentAttributes(
                deviceInfo.envAttributes
                    .orEmpty()
                    .take(MAX_ENVIRONMENT_ATTRIBUTES)
                    .mapNotNull { attribute ->
                        val name = attribute.name?.takeIf(String::isNotBlank)?.limit(MAX_ENVIRONMENT_NAME_LENGTH)
                            ?: return@mapNotNull null
                        AuthV2Protos.EnvironmentAttribute.newBuilder()
                            .setName(name)
                            .addAllValues(
                                attribute.values
                                    .orEmpty()
                                    .take(MAX_ENVIRONMENT_VALUES)
                                    .map { it.limit(MAX_DEVICE_FIELD_LENGTH) },
                            )
                            .build()
                    },
            )
            .build()
        val appCapabilities = AppCapabilities.getCapabilities(true)

        // fetchesMessages is true only when there is no FCM token. The unidentified access key is
        // derived from the profile key, and validate requires it to be 16 bytes. gv2, gv22,
        // transfer, sfu and callsV3 are fixed to false and pni to true; the other flags come from
        // AppCapabilities.
        return AuthV2Protos.AccountAttributes.newBuilder()
            .setFetchesMessages(fcmToken == null)
            .setRegistrationId(registrationId)
            .setPniRegistrationId(pniRegistrationId)
            .setUnidentifiedAccessKey(ByteString.copyFrom(UnidentifiedAccess.deriveAccessKeyFrom(profileKey)))
            .setUnrestrictedUnidentifiedAccess(TextSecurePreferences.isUniversalUnidentifiedAccess(application))
            .setCapabilities(
                AuthV2Protos.DeviceCapabilities.newBuilder()
                    .setGv2(false)
                    .setGv22(false)
                    .setGv23(appCapabilities.isGv2)
                    .setStorage(appCapabilities.isStorage)
                    .setTransfer(false)
                    .setGv1Migration(appCapabilities.isGv1Migration)
                    .setSenderKey(appCapabilities.isSenderKey)
                    .setAnnouncementGroup(appCapabilities.isAnnouncementGroup)
                    .setChangeNumber(appCapabilities.isChangeNumber)
                    .setPni(true)
                    .setStories(appCapabilities.isStories)
                    .setGiftBadges(appCapabilities.isGiftBadges)
                    .setServerMessagesVersion(appCapabilities.serverMessagesVersion)
                    .setSfu(false)
                    .setCallsV3(false)
                    .setVds(appCapabilities.isVds)
                    .build(),
            )
            .setDiscoverableByPhoneNumber(
                SignalStore.phoneNumberPrivacy().phoneNumberListingMode.isDiscoverable,
            )
            .setUserDeviceInfo(
                AuthV2Protos.UserDeviceInfo.newBuilder()
                    .setDeviceInfo(userDeviceInfo)
                    .build(),
            )
            .build()
            .also(::validate)
    }

    /**
     * Maps the Auth V2 capabilities onto the chat API capability model;
     * the first flag is always sent as false.
     */
    fun toChatApiCapabilities(
        attributes: AuthV2Protos.AccountAttributes,
    ): AccountAttributes.Capabilities {
        // Flags are passed by position, so their order must match the Capabilities constructor.
        // gv23 fills the second slot, and pni, gv2, gv22, transfer, sfu and callsV3 are not
        // carried over.
        val capabilities = attributes.capabilities
        return AccountAttributes.Capabilities(
            false,
            capabilities.gv23,
            capabilities.storage,
            capabilities.gv1Migration,
            capabilities.senderKey,
            capabilities.announcementGroup,
            capabilities.changeNumber,
            capabilities.stories,
            capabilities.giftBadges,
            capabilities.vds,
            capabilities.serverMessagesVersion,
        )
    }

    /**
     * Any failed check throws IllegalStateException, so create never returns a message that lacks
     * a PNI registration ID, capabilities or mobile device info, or whose access key is not 16
     * bytes.
     */
    private fun validate(attributes: AuthV2Protos.AccountAttributes) {
        check(attributes.registrationId >= 0)
        check(attributes.hasPniRegistrationId())
        check(attributes.pniRegistrationId >= 0)
        check(attributes.unidentifiedAccessKey.size() == UNIDENTIFIED_ACCESS_KEY_LENGTH)
        check(attributes.hasCapabilities())
        check(attributes.hasUserDeviceInfo())
        check(attributes.userDeviceInfo.hasDeviceInfo())
        check(attributes.userDeviceInfo.deviceInfo.hasMobile())
    }

    /**
     * Keeps the first maxLength characters and passes shorter strings unchanged; a 1500-character
     * model becomes 1024.
     */
    private fun String.limit(maxLength: Int): String = take(maxLength)

    /**
     * The 16-byte length is the size validate requires of the derived access key; the other values
     * cap string lengths and list sizes in create.
     */
    private companion object {
        const val UNIDENTIFIED_ACCESS_KEY_LENGTH = 16
        const val MAX_DEVICE_FIELD_LENGTH = 1024
        const val MAX_ENVIRONMENT_ATTRIBUTES = 64
        const val MAX_ENVIRONMENT_NAME_LENGTH = 128
        const val MAX_ENVIRONMENT_VALUES = 64
    }
}
