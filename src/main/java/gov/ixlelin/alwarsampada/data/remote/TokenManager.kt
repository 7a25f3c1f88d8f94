/*
 * Keeps the current user's session in encrypted preferences: the bearer token, identity, role
 * flags and assigned department, vidhan sabha and block scope, plus the API base URL and biometric
 * lock setting. saveAuth writes a whole session in one edit. The getters read single keys back,
 * and matchesJurisdiction combines them to decide whether a record is in the user's scope. clear
 * removes only the session keys.
 */
package gov.ixlelin.alwarsampada.data.remote

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import gov.ixlelin.alwarsampada.data.local.entities.ProjectEntity

/**
 * Secure token storage using EncryptedSharedPreferences.
 */
class TokenManager(context: Context) {

    private val prefs: SharedPreferences

    /**
     * Preference names are encrypted with AES256_SIV, which is deterministic, so the same name
     * always maps to the same stored key and lookups still work. Values use AES256_GCM.
     */
    init {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // The file name fixes which store is opened. Changing it starts from an empty store, and
        // earlier sessions become unreachable.
        prefs = EncryptedSharedPreferences.create(
            context,
            "alwar_sampada_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Every nullable scope field is either written or removed, so nothing from an earlier session
     * survives when a new one is saved.
     */
    fun saveAuth(
        token: String,
        userId: Long,
        name: String,
        role: String,
        departmentId: Long?,
        departmentName: String?,
        vidhanSabhaId: Long? = null,
        vidhanSabhaName: String? = null,
        assignedBlockIds: List<Long>? = null,
        assignedBlocksJson: String? = null,
        isAdmin: Boolean = false,
        isDepartmentUser: Boolean = false
    ) {
        val editor = prefs.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_USER_ID, userId)
            .putString(KEY_USER_NAME, name)
            .putString(KEY_USER_ROLE, role)
            .putBoolean(KEY_IS_ADMIN, isAdmin)
            .putBoolean(KEY_IS_DEPT_USER, isDepartmentUser)
            
        if (departmentId != null) editor.putLong(KEY_DEPT_ID, departmentId) else editor.remove(KEY_DEPT_ID)
        if (departmentName != null) editor.putString(KEY_DEPT_NAME, departmentName) else editor.remove(KEY_DEPT_NAME)
        
        if (vidhanSabhaId != null) editor.putLong(KEY_VS_ID, vidhanSabhaId) else editor.remove(KEY_VS_ID)
        if (vidhanSabhaName != null) editor.putString(KEY_VS_NAME, vidhanSabhaName) else editor.remove(KEY_VS_NAME)
        
        // The list is stored as one comma-joined string, so [3, 7] becomes "3,7". An empty list is
        // removed rather than stored, and getAssignedBlockIds then returns empty.
        if (!assignedBlockIds.isNullOrEmpty()) {
            editor.putString(KEY_BLOCK_IDS, assignedBlockIds.joinToString(","))
        } else {
            editor.remove(KEY_BLOCK_IDS)
        }
        
        if (assignedBlocksJson != null) {
            editor.putString(KEY_BLOCKS_JSON, assignedBlocksJson)
        } else {
            editor.remove(KEY_BLOCKS_JSON)
        }
        
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // getters see the new session right away.
        editor.apply()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)
    /**
     * A blank token counts as logged out, as does a missing one.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrBlank()
    fun getUserName(): String? = prefs.getString(KEY_USER_NAME, null)
    fun getUserRole(): String? = prefs.getString(KEY_USER_ROLE, null)
    /**
     * contains is checked first because getLong cannot return null, so the -1 default is never
     * returned.
     */
    fun getDepartmentId(): Long? = if (prefs.contains(KEY_DEPT_ID)) prefs.getLong(KEY_DEPT_ID, -1) else null
    fun getDepartmentName(): String? = prefs.getString(KEY_DEPT_NAME, null)

    // --- Multi-Scope Assignment Helpers ---
    fun getVidhanSabhaId(): Long? = if (prefs.contains(KEY_VS_ID)) prefs.getLong(KEY_VS_ID, -1) else null
    fun getVidhanSabhaName(): String? = prefs.getString(KEY_VS_NAME, null)
    fun getAssignedBlockIds(): List<Long> {
        val str = prefs.getString(KEY_BLOCK_IDS, null) ?: return emptyList()
        // Pieces that do not parse as numbers are dropped. "3,,x,7" yields [3, 7].
        return str.split(",").mapNotNull { it.trim().toLongOrNull() }
    }
    fun getAssignedBlocksJson(): String? = prefs.getString(KEY_BLOCKS_JSON, null)

    fun isAdmin(): Boolean = prefs.getBoolean(KEY_IS_ADMIN, false)
    fun isDepartmentUser(): Boolean = prefs.getBoolean(KEY_IS_DEPT_USER, false)
    fun isDepartmentOfficer(): Boolean = isDepartmentUser()

    /**
     * Check if an entity matches the user's hierarchical drill-down scope.
     */
    fun matchesJurisdiction(
        departmentId: Long?,
        vidhanSabhaId: Long?,
        blockId: Long?
    ): Boolean {
        // Each check below is skipped when the user's value or the record's value is null, so a
        // null on either side never excludes a record.
        if (!isDepartmentUser()) return true // Non-department users see everything

        // 1. Department Check
        val userDeptId = getDepartmentId()
        if (userDeptId != null && departmentId != null && departmentId != userDeptId) {
            return false
        }

        // 2. Vidhan Sabha Check
        val userVsId = getVidhanSabhaId()
        if (userVsId != null && vidhanSabhaId != null && vidhanSabhaId != userVsId) {
            return false
        }

        // 3. Assigned Blocks Check (Multi-Scope)
        val allowedBlocks = getAssignedBlockIds()
        // An empty block list means no block restriction. Example: blocks [3, 7] and blockId 4
        // return false, while blockId null returns true.
        if (allowedBlocks.isNotEmpty() && blockId != null) {
            if (!allowedBlocks.contains(blockId)) {
                return false
            }
        }

        return true
    }

    fun matchesJurisdiction(project: ProjectEntity): Boolean {
        return matchesJurisdiction(project.departmentId, project.vidhanSabhaId, project.blockId)
    }


    /**
     * Defaults to true until setBiometricEnabled stores a value.
     */
    fun isBiometricEnabled(): Boolean = prefs.getBoolean(KEY_BIOMETRIC, true)
    fun setBiometricEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRIC, enabled).apply()
    }

    /**
     * Falls back to DEFAULT_BASE_URL when no URL has been stored.
     */
    fun getBaseUrl(): String = prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL
    fun setBaseUrl(url: String) {
        // Also sets the server-configured flag in the same edit.
        prefs.edit().putString(KEY_BASE_URL, url).putBoolean(KEY_SERVER_CONFIGURED, true).apply()
    }
    fun resetBaseUrlToDefault() {
        prefs.edit().putString(KEY_BASE_URL, DEFAULT_BASE_URL).putBoolean(KEY_SERVER_CONFIGURED, true).apply()
    }

    /**
     * The base URL, server-configured flag and biometric setting are not removed, so they survive
     * a logout.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_ROLE)
            .remove(KEY_DEPT_ID)
            .remove(KEY_DEPT_NAME)
            .remove(KEY_VS_ID)
            .remove(KEY_VS_NAME)
            .remove(KEY_BLOCK_IDS)
            .remove(KEY_BLOCKS_JSON)
            .remove(KEY_IS_ADMIN)
            .remove(KEY_IS_DEPT_USER)
            .apply()
    }

    fun isServerConfigured(): Boolean = true

    companion object {
        const val DEFAULT_BASE_URL = "https://records.example/api/v1/"
        
        /**
         * These strings are the stored keys, so renaming one leaves existing values unread.
         */
        private const val KEY_TOKEN = "sanctum_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_ROLE = "user_role"
        private const val KEY_DEPT_ID = "dept_id"
        private const val KEY_DEPT_NAME = "dept_name"
        private const val KEY_VS_ID = "vidhan_sabha_id"
        private const val KEY_VS_NAME = "vidhan_sabha_name"
        private const val KEY_BLOCK_IDS = "assigned_block_ids"
        private const val KEY_BLOCKS_JSON = "assigned_blocks_json"
        private const val KEY_IS_ADMIN = "is_admin"
        private const val KEY_IS_DEPT_USER = "is_dept_user"
        private const val KEY_SERVER_CONFIGURED = "is_server_ip_configured"
        private const val KEY_BASE_URL = "api_base_url"
        private const val KEY_BIOMETRIC = "biometric_lock"
    }
}
