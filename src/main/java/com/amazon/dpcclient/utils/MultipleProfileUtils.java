package com.amazon.dpcclient.utils;

import android.content.Context;
import android.os.UserManager;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.dpcclient.DPCApplication;
import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MultipleAccountManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utility class that helps in the mapping of Android user and directedId.
 * It helps in getting the currently logged in directedId, active Android user
 * id and also helps in other mapping related operations
 */
public final class MultipleProfileUtils {
    private static final String TAG = LogUtils.getTag(MultipleProfileUtils.class);

    private MAPAccountManager mMapAccountManager;
    private static MultipleProfileUtils sInstance = null;

    private MultipleProfileUtils(final Context context) {
        mMapAccountManager = new MAPAccountManager(context);
    }

    /**
     * Keeps only the ids Utils.isValidAndroidUser accepts. If getUsers yields null, the result is
     * an empty list, never null.
     */
    private static List<Integer> getAllUserIds() {

        List<Integer> userIds = new ArrayList<>();

        List<?> userInfoList = getUsers();

        if (null != userInfoList) {
            for (Object userInfo : userInfoList) {
                int userId = getUserInfoId(userInfo);
                if (Utils.isValidAndroidUser(userId)) {
                    userIds.add(userId);
                }
            }
        }

        return userIds;
    }

    /**
     * UserManager.getUsers is reached through reflection. A failed lookup or invocation is logged,
     * and null is returned.
     */
    private static List<?> getUsers() {
        //noinspection ResourceType
        UserManager userManager = (UserManager) DPCApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        Method method = null;
        List<?> list = null;
        try {
            method = userManager.getClass().getMethod("getUsers");
        } catch (NoSuchMethodException e) {
            LogUtils.loge(TAG, "Unable to get reference of UserManager.getUsers ");
            return null;
        }

        try {
            // The elements are UserInfo objects; their ids are read reflectively in getUserInfoId.
            list = (List<?>)method.invoke(userManager);
        } catch (IllegalAccessException | InvocationTargetException e) {
            LogUtils.loge(TAG, "Exception thrown while invoking UserManager.getUsers ");
        }

        return list;
    }

    /**
     * Reads the public id field of a UserInfo. Returns -1 when the field cannot be read.
     */
    private static int getUserInfoId(final Object userInfo) {
        int id = -1;
        try {
            id = userInfo.getClass().getField("id").getInt(userInfo);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
            LogUtils.loge(TAG, "Exception thrown while invoking UserInfo.id ");
        }
        return id;
    }

    /**
     * Holds one MAPAccountManager bound to the application context, created on first use.
     */
    static MultipleProfileUtils getInstance() {
        if (null == sInstance) {
            sInstance = new MultipleProfileUtils(DPCApplication.getAppContext());
        }
        return sInstance;
    }

    /**
     * Gets the list of Android users that are ADULT and also registered with MAP.
     *
     * @return List of Android user Ids that are both ADULT and is registered with MAP.
     */
    public static List<Integer> getRegisteredAdultUserIds() {
        // A user counts only if its profile role is ADULT and the directed id primarily mapped to
        // it is registered with MAP.
        List<Integer> registeredAdultUserIds = new ArrayList<>();
        List<Integer> userIds = getAllUserIds();

        if (null != userIds) {
            for (int userId : userIds) {
                if (isAdultProfile(userId)) {
                    String directedId = getDirectedIdForAndroidUser(userId);
                    if (isAccountRegistered(directedId)) {
                        registeredAdultUserIds.add(userId);
                    }
                }
            }
        }

        return registeredAdultUserIds;
    }

    /**
     * Gets the list of Android users that are ADULT but NOT registered with MAP.
     *
     * @return List of Android user Ids that are ADULT but not registered with MAP.
     */
    public static List<Integer> getNonRegisteredAdultUserIds() {
        // Same filter with registration negated. For an unchanged device state, every adult user
        // appears in exactly one of the two lists.
        List<Integer> nonRegisteredAdultUserIds = new ArrayList<>();
        List<Integer> userIds = getAllUserIds();

        if (null != userIds) {
            for (int userId : userIds) {
                if (isAdultProfile(userId)) {
                    String directedId = getDirectedIdForAndroidUser(userId);
                    if (!isAccountRegistered(directedId)) {
                        nonRegisteredAdultUserIds.add(userId);
                    }
                }
            }
        }

        return nonRegisteredAdultUserIds;
    }

    /**
     * Gets the Android user Id that has the provided directedId as it's primary directedId.
     * Returns -1 if no such android account can be found
     *
     * @param directedId DirectedId whose primary Android user Id needs to be found.
     * @return AndroidUser Id for the given directedId, else -1
     */
    public static int getAndroidUserIdForDirectedId(final String directedId) {
        // directedId must not be null. The loop returns the first user, in getUsers order, whose
        // primary mapped account equals it. A user with no mapped account never matches.
        final MultipleAccountManager accountManager = new MultipleAccountManager(DPCApplication.getAppContext());

        List<?> userInfoList = getUsers();

        if (null != userInfoList) {
            for (Object userInfo : userInfoList) {
                int userId = getUserInfoId(userInfo);
                if (Utils.isValidAndroidUser(userId)){
                    MultipleAccountManager.PrimaryUserMappingType mappingType = MultipleAccountManager
                            .PrimaryUserMappingType.createPrimaryMappingForProfile(userId);
                    String directedIdOfUser = accountManager.getAccountForMapping(mappingType);
                    if (directedId.equals(directedIdOfUser)) {
                        return userId;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Checks to see if the account is already registered on the device or not.
     * @param directedId DirectedIds which needs to be checked for.
     * @return True or False depending on if the account is registered on this device or not.
     */
    public static boolean isAccountRegistered(final String directedId) {
        // Goes through the shared MAPAccountManager rather than creating one per call.
        return getInstance().mMapAccountManager.isAccountRegistered(directedId);
    }

    /**
     * Gets the directedId for the given Android userid.
     * @param userId Android userId whose directedId needs to be fetched
     * @return DirectedId for the given Android user id.
     */
    public static String getDirectedIdForAndroidUser(final int userId) {
        // Only the account primarily mapped to the profile is returned, not every account the user
        // holds.
        final MultipleAccountManager accountManager = new MultipleAccountManager(DPCApplication.getAppContext());
        final MultipleAccountManager.PrimaryUserMappingType mappingType = MultipleAccountManager.
                PrimaryUserMappingType.createPrimaryMappingForProfile(userId);

        return accountManager.getAccountForMapping(mappingType);
    }

    /**
     * Gets currently active Android userid.
     *
     * @return Active Android userid
     */
    public static int getActiveUserId() {
        return MultipleProfileHelper.getForegroundProfileId();
    }

    /**
     * Gets the set of all directedIds under this device, including those owned by other Android users.
     * @return All directedIds present on the device.
     */
    public static Set<String> getAllAccounts() {
        // Covers accounts of all Android users, unlike the per-profile mappings above.
        MAPAccountManager mapAccountManager = new MAPAccountManager(DPCApplication.getAppContext());

        return mapAccountManager.getAccounts();
    }

    /**
     * Gets boolean value for if the given Android user is an adult user.
     * Returns false by default if provided userid is an invalid android userid.
     *
     * @param userId Android userid to be checked against.
     * @return boolean value indicating if the given Android user is an adult user or not.
     */
    public static boolean isAdultProfile(final int userId) {
        boolean isAdultRole = false;
        if (Utils.isValidAndroidUser(userId)) {
            // The role comes from the per-profile USER_ROLE setting. It is compared to ADULT
            // without regard to case, so a missing value gives false.
            String userRole = MultipleProfileHelper.getStringForProfile(DPCApplication.getAppContext().getContentResolver(), PersistenceUtils.USER_ROLE, userId);
            isAdultRole = PersistenceUtils.ADULT_ROLE.equalsIgnoreCase(userRole);
        }
        return isAdultRole;
    }

    /**
     * This is an instance method, so callers reach it through getInstance. The connection
     * authenticates as the given directed id. The result is cast to HttpsURLConnection, so urlStr
     * is expected to be an https URL. A malformed urlStr raises MalformedURLException, which is an
     * IOException.
     */
    public HttpsURLConnection openAuthenticatedHttpConnectionForUser(final String urlStr,
                                                                     final String directedId,
                                                                     final AuthenticationType authType)
                                                                             throws IOException {
        final AuthenticationMethodFactory factory =
                new AuthenticationMethodFactory(DPCApplication.getAppContext(), directedId);
        final AuthenticationMethod authenticationMethod = factory.newAuthenticationMethod(authType);
        final URL url = new URL(urlStr);
        return (HttpsURLConnection) AuthenticatedURLConnection.openConnection(url, authenticationMethod);
    }
}
