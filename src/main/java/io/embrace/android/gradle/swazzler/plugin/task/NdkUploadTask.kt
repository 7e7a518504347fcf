package io.embrace.android.gradle.swazzler.plugin.task

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.baseUrl
import io.embrace.android.gradle.swazzler.config.smart.SmartConfiguration
import io.embrace.android.gradle.swazzler.constant.HttpConstants
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.task.configuration.SmartConfigurationAware
import java.io.File
import okhttp3.RequestBody.Companion.asRequestBody
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Uploads the variant's unstripped shared objects to the NDK endpoint. Each file is a form part named
 * after its ABI, with the .so file name as its filename.
 */
internal open class NdkUploadTask : GradleUploadTask(), SmartConfigurationAware {

    enum class NdkType { UNITY, NATIVE }

    private val logger = Logger.newLogger(NdkUploadTask::class.java)

    @get:Internal
    override val smartConfiguration: Property<SmartConfiguration> = getObjects()
        .property(SmartConfiguration::class.java)

    @get:Internal
    val androidExtensionProperty: Property<AppExtension> = getObjects()
        .property(AppExtension::class.java)

    /**
     * Set by the registration from the project type; NATIVE when left unset.
     */
    @get:Internal
    var ndkType: NdkType = NdkType.NATIVE

    override fun onInit() {
        // The upload URL is fixed once, at init, from the configured base URL and the NDK endpoint
        // path.
        urlSymbolUpload = configurationProperty.get().baseUrl + EmbraceEndpoint.NDK.url
        logger.debug("urlSymbolUpload=$urlSymbolUpload")
    }

    override fun onRun() {
        super.onRun()
        val variantName = variantInfo.get().name
        val searchDirs = getSearchDirs()
        val files = findSharedObjects(searchDirs)
        if (files.isEmpty()) {
            logger.warn(
                "NDK is enabled for variant=$variantName but no .so files were found in: " +
                    searchDirs.joinToString { it.path }
            )
            // Finding no files is only a warning, so the build goes on without an upload.
            return
        }
        logger.info("Uploading ${files.size} native symbol files for variant=$variantName")

        // All files go into one form, so every ABI is sent in a single request.
        val form = newUploadForm()
        files.forEach { (abi, file) ->
            form.addFormDataPart(abi, file.name, file.asRequestBody(HttpConstants.MEDIA_TYPE_OCTET_STREAM))
        }
        uploadForm(form, "NDK symbols")
    }

    /**
     * UNITY: the Unity symbols folder. NATIVE: the variant's folders of the external native build,
     * named after the variant or, for the newer layout, after its CMake build type.
     */
    private fun getSearchDirs(): List<File> {
        if (ndkType == NdkType.UNITY) {
            val symbolsDir = smartConfiguration.get().unitySymbolsDir
            // The Unity folder counts only when isDirPresent is true. Otherwise the list is empty
            // and onRun only warns.
            return listOfNotNull(symbolsDir?.unitySymbolsDir?.takeIf { symbolsDir.isDirPresent })
        }
        val variant = variantInfo.get()
        val intermediates = File(project.buildDir, "intermediates")
        // Debuggable variants map to CMake's Debug type and others to RelWithDebInfo. For example,
        // variant release searches cmake/release, cxx/release and cxx/RelWithDebInfo.
        val cmakeBuildType = if (variant.isBuildTypeDebuggable) "Debug" else "RelWithDebInfo"
        return listOf(
            File(intermediates, "cmake/${variant.name}"),
            File(intermediates, "cxx/${variant.name}"),
            File(intermediates, "cxx/$cmakeBuildType")
        )
    }

    /**
     * Returns (abi, file) pairs: .so files in <abi> folders of the Unity folder, or in obj/<abi>
     * folders for native builds. When several folders hold the same abi and name, the newest file wins.
     */
    private fun findSharedObjects(dirs: List<File>): List<Pair<String, File>> {
        val found = mutableMapOf<Pair<String, String>, File>()
        dirs.filter { it.isDirectory }.forEach { dir ->
            dir.walkTopDown()
                .filter { it.isFile && it.name.endsWith(".so") }
                .filter {
                    // UNITY needs <dir>/<abi>/x.so directly under the search folder. NATIVE takes
                    // any depth whose grandparent is named obj, e.g. .../obj/arm64-v8a/libfoo.so.
                    // The ?. covers a file with no grandparent.
                    if (ndkType == NdkType.UNITY) it.parentFile.parentFile == dir else it.parentFile.parentFile?.name == "obj"
                }
                .forEach { file ->
                    val key = Pair(file.parentFile.name, file.name)
                    val previous = found[key]
                    // The key is abi plus file name, so a library found under both cmake/ and cxx/
                    // is uploaded once. On equal timestamps the folder earlier in the list wins.
                    if (previous == null || file.lastModified() > previous.lastModified()) {
                        found[key] = file
                    }
                }
        }
        // Sorting by path keeps the order of the form parts the same from run to run.
        return found.map { (key, file) -> Pair(key.first, file) }.sortedBy { it.second.path }
    }
}
