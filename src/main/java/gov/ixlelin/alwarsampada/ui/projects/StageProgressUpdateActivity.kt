/*
 * Lets an officer pick an eligible project and an execution stage, attach photos, and submit the
 * stage's new status with the device's last known location. onCreate loads candidate projects,
 * their stage rows and the master stages on the IO dispatcher, then calls loadDataSetup back on
 * the main thread. The chosen project and stage drive the sequence check, the documents list and
 * the submit button. Photos are compressed to JPEG and held as Base64 strings in memory. submit
 * checks photos, permission and geofence, then hands off to submitProgressUpdate on IO, which
 * reports back through showUpdateFailure or showMetallicDialog.
 */
package gov.ixlelin.alwarsampada.ui.projects

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import gov.ixlelin.alwarsampada.AlwarSampadaApp
import gov.ixlelin.alwarsampada.R
import gov.ixlelin.alwarsampada.data.local.AppDatabase
import gov.ixlelin.alwarsampada.data.local.entities.MasterStageEntity
import gov.ixlelin.alwarsampada.data.local.entities.ProjectEntity
import gov.ixlelin.alwarsampada.data.local.entities.StageEntity
import gov.ixlelin.alwarsampada.data.remote.models.StageDocumentDto
import gov.ixlelin.alwarsampada.data.remote.models.StageProgressUpdateRequest
import gov.ixlelin.alwarsampada.util.GeofenceValidator
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Records the progress of an execution stage (after Stage 6, Work Started) of an eligible
 * project, with geotagged photos; its steps live in the other files of this package.
 */
class StageProgressUpdateActivity : AppCompatActivity() {

    /**
     * The type only picks the positive button's colour in showMetallicDialog: green for SUCCESS,
     * red for ERROR.
     */
    enum class DialogType { SUCCESS, ERROR }

    val db: AppDatabase by lazy { AlwarSampadaApp.instance.database }
    /**
     * Holds only projects that passed both the work-started check and the jurisdiction filter;
     * while it is empty, submit stays disabled.
     */
    var projects: List<ProjectEntity> = emptyList()
    /**
     * Master stages with sequence 7 and up; the strict greater-than leaves sequence 6 out.
     */
    var executionStages: List<MasterStageEntity> = emptyList()
    /**
     * Null until a stage is chosen; while null, the sequence check and submit return early and the
     * documents list shows its placeholder.
     */
    var selectedStage: MasterStageEntity? = null
    private var selectedProject: ProjectEntity? = null
    /**
     * Stage rows keyed by project id for every candidate, including projects later dropped by the
     * filters.
     */
    private var stagesByProject: Map<Long, List<StageEntity>> = emptyMap()
    /**
     * Base64 JPEG strings in the order they were attached; submit copies them with toList.
     */
    private val photos = mutableListOf<String>()

    lateinit var projectSpinner: Spinner
    lateinit var stageSpinner: Spinner
    lateinit var selectedProjectCard: LinearLayout
    lateinit var noProjectsNoticeCard: LinearLayout
    lateinit var tvNoProjectsNotice: TextView
    lateinit var submitBtn: Button
    private lateinit var tvProjectDetails: TextView
    private lateinit var tvSequenceStatus: TextView
    private lateinit var tvPhotoCount: TextView
    private lateinit var tvStageDocuments: TextView
    private lateinit var rbCompleted: RadioButton
    private lateinit var etRemarks: EditText

    /**
     * TakePicturePreview returns a small preview bitmap, or null when the user backs out of the
     * camera.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) showCapturedPhotoFailure() else addPhoto(bitmap)
    }

    /**
     * A null uri means nothing was picked, and nothing happens.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            try {
                // A null stream and an undecodable image both leave bitmap null and end in
                // showSelectedPhotoFailure.
                val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                if (bitmap == null) showSelectedPhotoFailure() else addPhoto(bitmap)
            } catch (e: Exception) {
                showSelectedPhotoError(e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stage_progress_update)
        projectSpinner = findViewById(R.id.projectSpinner)
        stageSpinner = findViewById(R.id.stageSpinner)
        selectedProjectCard = findViewById(R.id.selectedProjectCard)
        noProjectsNoticeCard = findViewById(R.id.noProjectsNoticeCard)
        tvNoProjectsNotice = findViewById(R.id.tvNoProjectsNotice)
        submitBtn = findViewById(R.id.submitBtn)
        tvProjectDetails = findViewById(R.id.tvProjectDetails)
        tvSequenceStatus = findViewById(R.id.tvSequenceStatus)
        tvPhotoCount = findViewById(R.id.tvPhotoCount)
        tvStageDocuments = findViewById(R.id.tvStageDocuments)
        rbCompleted = findViewById(R.id.rbCompleted)
        etRemarks = findViewById(R.id.etRemarks)

        findViewById<Button>(R.id.btnCapturePhoto).setOnClickListener { takePhoto.launch(null) }
        findViewById<Button>(R.id.btnPickPhoto).setOnClickListener { pickPhoto.launch("image/*") }
        submitBtn.setOnClickListener { submit() }
        // Stays disabled until updateSequenceValidationUi finds an allowed stage and at least one
        // project.
        submitBtn.isEnabled = false
        // Shows a count of 0 before any photo is attached.
        updatePhotoRequirementUi()

        lifecycleScope.launch {
            // Room queries must stay off the main thread; the block finishes before loadDataSetup
            // runs on the activity's main dispatcher.
            withContext(Dispatchers.IO) {
                val tokenManager = AlwarSampadaApp.instance.tokenManager
                val projectDao = db.projectDao()
                val candidates = projectDao.getProjectsEligibleForProgressUpdate()
                // Runs one stage query per candidate project.
                stagesByProject = candidates.associate { it.id to projectDao.getStagesForProject(it.id) }
                projects = candidates.filter {
                    // A project stays only if work started is complete for its stage rows and it
                    // lies in the user's jurisdiction.
                    it.isWorkStartedCompleted(stagesByProject[it.id]) && tokenManager.matchesJurisdiction(it)
                }
                executionStages = db.masterDataDao().getAllStages().filter { it.sequence > 6 }
            }
            loadDataSetup()
        }
    }

    /**
     * Titles are mapped in the same order as items, and the listener gets the same list, so a
     * spinner position refers to the same item in both.
     */
    fun <T> setupCustomSpinnerAdapter(spinner: Spinner, items: List<T>, title: (T) -> String, onSelected: (T) -> Unit) {
        spinner.adapter = CustomSpinnerAdapter(this, items.map(title))
        spinner.onItemSelectedListener = SpinnerItemSelectedListener(items, onSelected)
    }

    fun onProjectSelected(project: ProjectEntity) {
        // Set first so stageRow and submit work on this project's rows.
        selectedProject = project
        tvProjectDetails.text = "${project.projectCode}\n${project.name}\n" +
                "Current Stage: ${project.currentStageName}\nCompletion: ${project.completionPercent}%"
        selectProjectStage(project)
    }

    /**
     * Null when no project is selected or the project has no row with that sequence.
     */
    private fun stageRow(sequence: Int): StageEntity? =
        stagesByProject[selectedProject?.id]?.firstOrNull { it.sequence == sequence }

    /**
     * A stage may be updated only when the row one sequence below it is completed, or when no such
     * row exists. For example, choosing sequence 8 looks up row 7: status "Completed" (case
     * ignored) allows it, while "in_progress" blocks it with a red message.
     */
    fun updateSequenceValidationUi() {
        val stage = selectedStage ?: return
        val prior = stageRow(stage.sequence - 1)
        val allowed = prior == null || prior.status.equals("completed", ignoreCase = true)
        tvSequenceStatus.text = if (allowed) {
            "✓ Stage ${stage.sequence} (${stage.name}) can be updated."
        } else {
            "Stage ${prior!!.sequence} (${prior.name}) must be completed before Stage ${stage.sequence}."
        }
        tvSequenceStatus.setTextColor(if (allowed) Color.parseColor("#15803D") else Color.parseColor("#B91C1C"))
        // Both conditions must hold; alpha dims the button to match its state.
        submitBtn.isEnabled = allowed && projects.isNotEmpty()
        submitBtn.alpha = if (submitBtn.isEnabled) 1.0f else 0.5f
    }

    fun updatePhotoRequirementUi() {
        tvPhotoCount.text = "Geotagged photos attached: ${photos.size} (at least 1 required)"
    }

    /**
     * Reads the documents from the local row of the selected stage; a null or blank value shows
     * the placeholder text.
     */
    fun updateStageDocumentsUi() {
        val json = selectedStage?.let { stageRow(it.sequence) }?.documentsJson
        val documents: List<StageDocumentDto> =
            if (json.isNullOrBlank()) emptyList() else Gson().fromJson(json, StageProgressUpdateActivityDocsListType().type)
        tvStageDocuments.text = if (documents.isEmpty()) {
            "No documents uploaded for this stage yet."
        } else {
            // A missing name falls back to the document id, and a missing type to "file".
            documents.joinToString("\n") { "• ${it.originalName ?: "Document ${it.id}"} (${it.type ?: "file"})" }
        }
    }

    private fun addPhoto(bitmap: Bitmap) {
        // Kept as a JPEG of at most 100 KB: lower quality first, then smaller dimensions.
        var image = bitmap
        // Quality steps through 90, 70, 50 and 30; once it reaches 30, each later pass halves
        // width and height instead. For example, an image still over 100 KB at quality 30 goes
        // from 1600×1200 to 800×600 and is compressed again at 30.
        var quality = 90
        var bytes: ByteArray
        while (true) {
            val out = ByteArrayOutputStream()
            image.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            if (bytes.size <= 100 * 1024) break
            if (quality > 30) quality -= 20
            else image = Bitmap.createScaledBitmap(image, image.width / 2, image.height / 2, true)
        }
        // NO_WRAP keeps the Base64 text on one line.
        photos.add(Base64.encodeToString(bytes, Base64.NO_WRAP))
        updatePhotoRequirementUi()
    }

    /**
     * Tries GPS first, then the network provider, and returns null when neither has a cached fix;
     * no fresh fix is requested.
     */
    private fun lastKnownLocation(): Location? {
        val manager = getSystemService(LocationManager::class.java)
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
    }

    private fun submit() {
        val project = selectedProject ?: return
        val stage = selectedStage ?: return
        if (photos.isEmpty()) {
            Toast.makeText(this, "Attach at least one geotagged photo of the work site", Toast.LENGTH_SHORT).show()
            return
        }
        // Without fine location it asks for the permission and returns without submitting.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            return
        }
        val location = lastKnownLocation()
        // A missing location passes nulls, and the validator decides whether that is an error.
        val geofenceError = GeofenceValidator.validateCoordinates(location?.latitude, location?.longitude)
        if (geofenceError != null) {
            showMetallicDialog("Location Check Failed", geofenceError, DialogType.ERROR, "OK")
            return
        }
        // Any state other than the completed button counts as in_progress.
        val status = if (rbCompleted.isChecked) "completed" else "in_progress"
        val remarks = etRemarks.text.toString().trim()
        val request = StageProgressUpdateRequest(
            projectId = project.id,
            stageSequence = stage.sequence,
            stageCode = stage.code,
            status = status,
            remarks = remarks,
            latitude = location?.latitude,
            longitude = location?.longitude,
            photos = photos.toList()
        )
        // Blocks a second submit while the request runs; showUpdateFailure turns the button back
        // on.
        submitBtn.isEnabled = false
        // The network call and database writes run on IO; submitProgressUpdate switches to Main
        // for its dialogs.
        lifecycleScope.launch(Dispatchers.IO) {
            submitProgressUpdate(project, request, status, remarks, stage, request.photos)
        }
    }

    fun showUpdateFailure(message: String) {
        submitBtn.isEnabled = true
        showSubmitRejectionDialog(message)
    }

    fun showMetallicDialog(
        title: String,
        message: String,
        type: DialogType,
        confirmText: String,
        onConfirm: (() -> Unit)? = null
    ) {
        // When an onConfirm callback is given, Back and outside taps cannot dismiss the dialog, so
        // only the button that runs it closes it.
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(onConfirm == null)
            .setPositiveButton(confirmText) { _, _ -> onConfirm?.invoke() }
            .show()
        // getButton returns a button only after show, so the colour is set afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(Color.parseColor(if (type == DialogType.SUCCESS) "#15803D" else "#B91C1C"))
    }
}
