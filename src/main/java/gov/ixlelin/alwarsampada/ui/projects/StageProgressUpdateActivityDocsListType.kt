/*
 * Supplies Gson a reified type token for deserializing a list of StageDocumentDto.
 */
package gov.ixlelin.alwarsampada.ui.projects

import com.google.gson.reflect.TypeToken

import gov.ixlelin.alwarsampada.data.remote.models.StageDocumentDto

class StageProgressUpdateActivityDocsListType : TypeToken<List<StageDocumentDto>>()
