/*
 * Wraps the dashboard metrics payload together with a success flag.
 */
package gov.ixlelin.alwarsampada.data.remote.models

data class DashboardMetricsResponse(
    val success: Boolean,
    val data: DashboardMetricsDataDto
)
