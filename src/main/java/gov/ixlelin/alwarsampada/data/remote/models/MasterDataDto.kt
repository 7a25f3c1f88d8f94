/*
 * Bundles the master lists from one reply; only vidhan_sabhas and blocks are nullable, so callers
 * must handle them being missing.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

data class MasterDataDto(
    val stages: List<MasterStageDto>,
    @SerializedName("status_rules") val statusRules: List<MasterStatusRuleDto>,
    val departments: List<MasterDepartmentDto>,
    val categories: List<MasterCategoryDto>,
    @SerializedName("vidhan_sabhas") val vidhanSabhas: List<MasterVidhanSabhaDto>? = null,
    val blocks: List<MasterBlockDto>? = null
)
