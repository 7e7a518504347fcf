/*
 * Checks the task that uploads a variant's native shared objects. Each test builds an app project
 * whose upload target is the MockWebServer, writes files where a native build or a Unity export
 * leaves them, and then runs or inspects that variant's ndkUploadTask. Where a task runs, a
 * response is enqueued first and the recorded request is read back afterwards. The checks cover
 * the request path, the app id header, the multipart part names, one part per ABI with its file
 * name and content, and the cases where the task is disabled.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.TestProjects
import io.embrace.android.gradle.swazzler.TestProjects.API_TOKEN
import io.embrace.android.gradle.swazzler.TestProjects.APP_ID
import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.util.ProjectType
import io.embrace.android.gradle.swazzler.util.ProjectTypeVerifier
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.gradle.api.tasks.TaskProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock

class NdkUploadTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * JUnit creates a new test instance for each test, so every test gets its own server, which
     * stop shuts down afterwards.
     */
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * AGP asks for the SDK once `externalNativeBuild.cmake.path` is set, so the native app here is one
     * with `ndk_enabled`: its task looks where the external native build writes.
     */
    private fun nativeApp() =
        uploadingApp(tmp.root, server, """{"app_id":"$APP_ID","api_token":"$API_TOKEN","ndk_enabled":true}""")

    /**
     * Creates missing parent folders first, so nested ABI paths such as obj/arm64-v8a/libnative.so
     * can be written into a fresh temporary folder.
     */
    private fun writeFile(dir: File, path: String, text: String) =
        File(dir, path).apply {
            parentFile.mkdirs()
            writeText(text)
        }

    @Test
    fun `the native build's shared objects of the variant are sent with their abis`() {
        // An empty MockResponse answers the upload with status 200.
        server.enqueue(MockResponse())
        val project = nativeApp()
        val cxx = File(project.buildDir, "intermediates/cxx/RelWithDebInfo/5x4n3m2k")
        writeFile(cxx, "obj/arm64-v8a/libnative.so", "arm64 elf")
        writeFile(cxx, "obj/x86_64/libnative.so", "x86_64 elf")
        // An object file outside obj/<abi> must not become a part: the expected part set below has
        // no entry for it.
        writeFile(cxx, "arm64-v8a/CMakeFiles/native.dir/native.c.o", "not sent")
        val task = project.tasks.getByName("ndkUploadTaskRelease")
        // The task is linked to mergeReleaseResources through its TaskProvider, so the check
        // matches a provider by name instead of the task object.
        val mergeDependsOn = project.tasks.getByName("mergeReleaseResources").dependsOn
        assertTrue(mergeDependsOn.any { it is TaskProvider<*> && it.name == task.name })

        TestProjects.run(task)

        val request = server.takeRequest()
        assertEquals("/v2/store/ndk", request.path)
        assertEquals(APP_ID, request.getHeader("X-EM-AID"))
        // parts() maps each part name to a pair of file name and text, as the assertions below
        // read it.
        val parts = request.parts()
        assertEquals(setOf("app", "token", "id", "arm64-v8a", "x86_64"), parts.keys)
        assertEquals(API_TOKEN, parts["token"]!!.second)
        assertEquals(Pair("libnative.so", "arm64 elf"), parts["arm64-v8a"])
        assertEquals(Pair("libnative.so", "x86_64 elf"), parts["x86_64"])

        // The debug variant's build wrote nothing: it warns and sends nothing.
        TestProjects.run(project.tasks.getByName("ndkUploadTaskDebug"))
        // One request in all means the debug run sent nothing beyond the release upload.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun `without ndk_enabled the project type decides, and ndk_enabled false disables the task`() {
        val plain = uploadingApp(tmp.newFolder(), server)
        assertFalse(plain.tasks.getByName("ndkUploadTaskRelease").enabled)
        // A CMake build makes the project NATIVE (checked on a double: AGP wants the NDK for it).
        val android = mock(AppExtension::class.java, RETURNS_DEEP_STUBS)
        // Deep stubs let the chained externalNativeBuild.cmake.path call return a file without a
        // real AGP extension.
        `when`(android.externalNativeBuild.cmake.path).thenReturn(File("CMakeLists.txt"))
        assertEquals(ProjectType.NATIVE, ProjectTypeVerifier.getProjectType(null, android))

        // A Unity symbols folder alone enables the task, as the last test shows; here ndk_enabled
        // false still disables it.
        writeFile(tmp.root, "unityLibrary/symbols/x86/libil2cpp.sym.so", "symbols")
        val unity = uploadingApp(tmp.root, server, """{"app_id":"$APP_ID","api_token":"$API_TOKEN","ndk_enabled":false}""")
        assertFalse(unity.tasks.getByName("ndkUploadTaskRelease").enabled)
    }

    @Test
    fun `a Unity project uploads the shared objects of its symbols folder`() {
        server.enqueue(MockResponse().setResponseCode(500))
        writeFile(tmp.root, "unityLibrary/symbols/armeabi-v7a/libil2cpp.sym.so", "il2cpp symbols")
        // Only .so files are sent, so this file adds no part.
        writeFile(tmp.root, "unityLibrary/symbols/armeabi-v7a/readme.txt", "not sent")
        // No config is given, yet the unityLibrary/symbols folder makes the task come out enabled.
        val project = uploadingApp(tmp.root, server)
        val task = project.tasks.getByName("ndkUploadTaskRelease")
        assertTrue(task.enabled)

        // A server error only warns.
        TestProjects.run(task)

        val parts = server.takeRequest().parts()
        assertEquals(setOf("app", "token", "id", "armeabi-v7a"), parts.keys)
        assertEquals(Pair("libil2cpp.sym.so", "il2cpp symbols"), parts["armeabi-v7a"])
    }
}
