/*
 * Exercises SwazzleTransform end to end on classes generated with Javassist. setUp builds a boot
 * jar with the android, okhttp3 and volley types the hooks name plus the hook classes, two jar
 * inputs and an app class folder; every generated method appends a label to the static list
 * rec.Log.calls. Invocation feeds those inputs to the transform and places outputs under out. call
 * loads a class from out, invokes a method and returns the log, so [preOnClick, onClick] shows the
 * hook ran before the original body. The tests cover full and incremental runs, skip lists, a
 * disabled variant, flags, encoded extraction and the plugin's rules tasks.
 */
package io.embrace.android.gradle.swazzler.plugin.transform

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.BaseExtension
import io.embrace.android.gradle.swazzler.TestProjects
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage
import java.io.File
import java.net.URLClassLoader
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtNewMethod
import org.gradle.api.Project
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`

@Suppress("DEPRECATION")
class SwazzleTransformTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * true adds the system class path, so java.util types in generated field and method source
     * resolve.
     */
    private val gen = ClassPool(true)
    /**
     * Each generated body calls this with a label, so running hooked code records the order of
     * calls.
     */
    private val log = "rec.Log.calls.add"
    private val view = "android.view.View"
    private val hooks = "io.embrace.android.embracesdk"

    /**
     * A member starting with "field " is field source after those 6 characters; any other member
     * is method source.
     */
    private fun cls(name: String, vararg members: String, sup: String? = null, itf: String? = null): CtClass =
        gen.makeClass(name).apply {
            sup?.let { superclass = gen.get(it) }
            itf?.let { addInterface(gen.get(it)) }
            members.forEach { if (it.startsWith("field ")) addField(CtField.make(it.substring(6), this)) else addMethod(CtNewMethod.make(it, this)) }
        }

    /**
     * Writes each class at its package path, e.g. app.Click as app/Click.class; defrost lets a
     * class that was already written be edited or written again, as happens to click.
     */
    private fun jar(name: String, vararg classes: CtClass) = tmp.newFile(name).apply {
        JarOutputStream(outputStream()).use { out ->
            classes.forEach { out.putNextEntry(JarEntry(it.name.replace('.', '/') + ".class")); out.write(it.apply { defrost() }.toBytecode()) }
        }
    }

    private fun File.writeClass(c: CtClass) = c.apply { defrost() }.writeFile(path)

    /**
     * Rebuilt by setUp before each test: bootJar is given as the boot classpath, libsJar and
     * hooksJar are the jar inputs, appDir is the directory input and out receives every output.
     */
    private lateinit var bootJar: File
    private lateinit var libsJar: File
    private lateinit var hooksJar: File
    /**
     * Kept so the incremental test can change its body and the rules test can pack it into a jar.
     */
    private lateinit var click: CtClass
    private lateinit var appDir: File
    private lateinit var out: File

    @Before
    fun setUp() {
        // The android.* and hook classes the directives name, as the boot classpath AGP would give.
        val v = listOf(cls("rec.Log", "field public static java.util.List calls = new java.util.ArrayList();"), cls(view),
            gen.makeInterface("$view\$OnClickListener"), gen.makeInterface("$view\$OnLongClickListener"),
            cls("android.webkit.WebView"), cls("android.graphics.Bitmap"), cls("android.webkit.WebViewClient"),
            cls("okhttp3.OkHttpClient"), cls("com.android.volley.Request"), cls("com.android.volley.VolleyError"))
        // Each hook is a static _pre method taking the receiver and the original's arguments and
        // logging a pre label.
        val h = listOf(
            cls("$hooks.ViewSwazzledHooks\$OnClickListener", "public static void _preOnClick($view\$OnClickListener l, $view v) { $log(\"preOnClick\"); }"),
            cls("$hooks.ViewSwazzledHooks\$OnLongClickListener", "public static void _preOnLongClick($view\$OnLongClickListener l, $view v) { $log(\"preOnLongClick\"); }"),
            cls("$hooks.WebViewClientSwazzledHooks", "public static void _preOnPageStarted(android.webkit.WebView v, String u, android.graphics.Bitmap b) { $log(\"prePageStarted\"); }"),
            cls("$hooks.volley.swazzle.callback.com.android.volley.NetworkDispatcher",
                "public static void _preParseAndDeliverNetworkError(com.android.volley.Request r, com.android.volley.VolleyError e) { $log(\"preError\"); }"))
        // Hook and android classes go on the boot classpath only, so they resolve during swazzling
        // without being transform inputs.
        bootJar = jar("android.jar", *v.toTypedArray(), *h.toTypedArray())
        val builder = cls("okhttp3.OkHttpClient\$Builder", "public okhttp3.OkHttpClient build() { $log(\"build\"); return null; }")
        // hooks.jar is itself a jar input; _constructorOnPostBody logs post when a Builder is
        // constructed, which is why call's new instance yields post before preBuild.
        hooksJar = jar("hooks.jar", cls("$hooks.okhttp3.swazzle.callback.okhttp3.OkHttpClient\$Builder",
            "public static void _preBuild(okhttp3.OkHttpClient\$Builder b) { $log(\"preBuild\"); }",
            "public static void _constructorOnPostBody(okhttp3.OkHttpClient\$Builder b) { $log(\"post\"); }"))
        // The volley method is private; call makes it accessible before invoking it.
        libsJar = jar("libs.jar", builder, cls("okhttp3.Call"), cls("com.android.volley.NetworkDispatcher",
            "private void parseAndDeliverNetworkError(com.android.volley.Request r, com.android.volley.VolleyError e) { $log(\"error\"); }"))
        click = cls("app.Click", "public void onClick($view v) { $log(\"onClick\"); }", itf = "$view\$OnClickListener")
        appDir = tmp.newFolder("classes").apply {
            writeClass(click)
            writeClass(cls("app.LongClick", "public boolean onLongClick($view v) { $log(\"onLongClick\"); return true; }", itf = "$view\$OnLongClickListener"))
            writeClass(cls("app.Web", "public void onPageStarted(android.webkit.WebView v, String u, android.graphics.Bitmap b) { $log(\"pageStarted\"); }", sup = "android.webkit.WebViewClient"))
            // Plain has an onClick but implements no listener, so it must come out byte for byte
            // unchanged.
            writeClass(cls("app.Plain", "public void onClick($view v) { }"))
        }
        out = tmp.newFolder("out")
    }

    /**
     * Context methods not overridden here come from a Mockito mock; changed lists the directory
     * input's files with their status for incremental runs.
     */
    private inner class Invocation(
        private val incremental: Boolean,
        private val variant: String = "release",
        private val changed: Map<File, Status> = emptyMap(),
    ) : TransformInvocation, Context by mock(Context::class.java) {
        override fun getContext() = this
        override fun getVariantName() = variant
        override fun getTemporaryDir() = File(tmp.root, "tmp")
        override fun getInputs() = listOf<TransformInput>(object : TransformInput {
            // Every jar input reports ADDED.
            override fun getJarInputs() = listOf(libsJar, hooksJar).map { f -> input<JarInput>(f) { `when`(it.status).thenReturn(Status.ADDED) } }
            override fun getDirectoryInputs() = listOf(input<DirectoryInput>(appDir) { `when`(it.changedFiles).thenReturn(changed) })
        })
        override fun getReferencedInputs() = emptyList<TransformInput>()
        override fun getSecondaryInputs() = emptyList<com.android.build.api.transform.SecondaryInput>()
        override fun isIncremental() = incremental
        /**
         * Outputs are named after the input: a jar gets .jar appended, so libs.jar lands at
         * out/libs.jar.jar, and the folder named classes lands at out/classes.
         */
        override fun getOutputProvider() = object : TransformOutputProvider {
            // Empties out but keeps the folder itself.
            override fun deleteAll() { out.listFiles()?.forEach { it.deleteRecursively() } }
            override fun getContentLocation(name: String, types: MutableSet<QualifiedContent.ContentType>?,
                                            scopes: MutableSet<in QualifiedContent.Scope>?, format: Format) =
                File(out, if (format == Format.JAR) "$name.jar" else name)
        }
    }

    /**
     * Mocks an input answering its file and name; more adds stubs such as a status or changed
     * files.
     */
    private inline fun <reified T : QualifiedContent> input(file: File, more: (T) -> Unit) = mock(T::class.java).also {
        `when`(it.file).thenReturn(file)
        `when`(it.name).thenReturn(file.name)
        more(it)
    }

    private fun transform(inv: Invocation, cfg: SwazzlerConfiguration = SwazzlerConfiguration.ofDefault(),
                          manager: SmartSwazzlingManager = SmartSwazzlingManager(SwazzlerRulesFileStorage(mock(Project::class.java)))) {
        // Only bootClasspath is stubbed, pointing at the boot jar so the transform can resolve
        // android and hook types.
        val android = mock(BaseExtension::class.java)
        `when`(android.bootClasspath).thenReturn(listOf(bootJar))
        SwazzleTransform(android, lazyOf(cfg), SwazzleManifest.buildManifest(Config()), manager).transform(inv)
    }

    /** Calls [method] on a new [cls] loaded from the output and returns the log of calls. */
    private fun call(cls: String, method: String, vararg types: String): List<Any?> {
        // A new loader per call, with the platform loader as parent, loads rec.Log afresh, so
        // every returned log starts empty and holds only this call's entries.
        val urls = listOf(File(out, "classes"), File(out, "libs.jar.jar"), File(out, "hooks.jar.jar"), bootJar).map { it.toURI().toURL() }
        URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader()).use { loader ->
            val c = loader.loadClass(cls)
            // Every argument is null, and the instance comes from the no-argument constructor.
            c.getDeclaredMethod(method, *types.map { loader.loadClass(it) }.toTypedArray())
                .apply { isAccessible = true }.invoke(c.getDeclaredConstructor().newInstance(), *arrayOfNulls(types.size))
            return loader.loadClass("rec.Log").getField("calls").get(null) as List<Any?>
        }
    }

    private fun bytes(dir: File, cls: String) = File(dir, cls.replace('.', '/') + ".class").readBytes()

    /**
     * Contents become List<Byte> so map equality compares bytes; arrays would compare by identity.
     */
    private fun entries(f: File) = JarFile(f).use { j -> j.entries().toList().associate { it.name to j.getInputStream(it).readBytes().toList() } }

    @Test
    fun transformRunsHooksFirstAndHandlesIncrementalChanges() {
        transform(Invocation(incremental = false))
        assertEquals(listOf("preOnClick", "onClick"), call("app.Click", "onClick", view))
        assertEquals(listOf("preOnLongClick", "onLongClick"), call("app.LongClick", "onLongClick", view))
        assertEquals(listOf("prePageStarted", "pageStarted"), call("app.Web", "onPageStarted", "android.webkit.WebView", "java.lang.String", "android.graphics.Bitmap"))
        // post comes first because call constructs the Builder before calling build.
        assertEquals(listOf("post", "preBuild", "build"), call("okhttp3.OkHttpClient\$Builder", "build"))
        assertEquals(listOf("preError", "error"), call("com.android.volley.NetworkDispatcher", "parseAndDeliverNetworkError", "com.android.volley.Request", "com.android.volley.VolleyError"))
        assertArrayEquals(bytes(appDir, "app.Plain"), bytes(File(out, "classes"), "app.Plain"))
        // The hook jar's own classes are not rewritten: the output has the same entries and bytes.
        assertEquals(entries(hooksJar), entries(File(out, "hooks.jar.jar")))

        // Incremental: Plain removed, Click changed, a file added in a new folder.
        val plain = File(appDir, "app/Plain.class").apply { delete() }
        // The class was frozen by its earlier write, so it is defrosted before its body changes.
        click.defrost()
        click.getDeclaredMethod("onClick").setBody("$log(\"onClick2\");")
        appDir.writeClass(click)
        val added = File(appDir, "META-INF/new/notes.txt").apply { parentFile.mkdirs(); writeText("notes") }
        // REMOVED must delete the output copy, CHANGED must swazzle the new body and ADDED must
        // copy a non-class file into a folder that does not yet exist in out.
        transform(Invocation(true, changed = mapOf(plain to Status.REMOVED, File(appDir, "app/Click.class") to Status.CHANGED, added to Status.ADDED)))
        assertFalse(File(out, "classes/app/Plain.class").exists())
        assertEquals("notes", File(out, "classes/META-INF/new/notes.txt").readText())
        assertEquals(listOf("preOnClick", "onClick2"), call("app.Click", "onClick", view))
    }

    @Test
    fun skipListsDisabledVariantAndFlagsLeaveClassesUnchanged() {
        // Only these five settings vary; the remaining positional arguments keep the same values
        // in every call.
        fun cfg(jars: List<String> = emptyList(), classes: List<String> = emptyList(), variants: Set<String> = emptySet(),
                encode: Boolean = false, onClick: Boolean = true) =
            SwazzlerConfiguration(false, false, false, false, false, encode, jars, classes, variants, true, true, true, onClick, true, true)
        // The skip entries libs and Web leave libs.jar and app.Web as they were, while app.Click
        // is still hooked.
        transform(Invocation(false), cfg(jars = listOf("libs"), classes = listOf("Web")))
        assertEquals(entries(libsJar), entries(File(out, "libs.jar.jar")))
        assertArrayEquals(bytes(appDir, "app.Web"), bytes(File(out, "classes"), "app.Web"))
        assertEquals(listOf("preOnClick", "onClick"), call("app.Click", "onClick", view))

        // Naming the run's own variant in the disabled set turns swazzling off for it.
        transform(Invocation(false, variant = "debug"), cfg(variants = setOf("debug")))
        assertEquals(entries(libsJar), entries(File(out, "libs.jar.jar")))
        assertArrayEquals(bytes(appDir, "app.Click"), bytes(File(out, "classes"), "app.Click"))

        // instrumentOnClick off: the click listener stays as it is, the WebViewClient is still swazzled.
        transform(Invocation(false), cfg(onClick = false))
        assertArrayEquals(bytes(appDir, "app.Click"), bytes(File(out, "classes"), "app.Click"))
        assertEquals(listOf("prePageStarted", "pageStarted"), call("app.Web", "onPageStarted", "android.webkit.WebView", "java.lang.String", "android.graphics.Bitmap"))

        // Encoded extraction still yields the jar's own entry names, swazzled.
        transform(Invocation(false), cfg(encode = true))
        // Entry names match the input's and are not encoded ones, and the Builder is still hooked.
        assertEquals(entries(libsJar).keys, entries(File(out, "libs.jar.jar")).keys)
        assertEquals(listOf("post", "preBuild", "build"), call("okhttp3.OkHttpClient\$Builder", "build"))
    }

    @Test
    fun pluginRegistersTransformAndRulesTasksThatLearnWhichJarsToSkip() {
        // With embrace.useAsmTransformApi false, the plugin registers exactly one
        // SwazzleTransform, which single() checks.
        val project = TestProjects.androidApp(tmp.newFolder("app"), props = mapOf("embrace.useAsmTransformApi" to "false"))
        val registered = project.extensions.getByType(AppExtension::class.java).transforms.filterIsInstance<SwazzleTransform>().single()
        // In order: clean project, generate rules and clean rules, each for the release variant.
        val tasks = listOf("cleanEmbraceProjectFor", "generateEmbraceSwazzlingRulesFor", "cleanEmbraceSwazzlingRulesFor")
            .map { project.tasks.getByName(it + "Release") }

        // Running with the registered transform's manager lets it record the jars that had nothing
        // to swazzle, which the rules task then writes to swazzling-rules.json.
        transform(Invocation(false), manager = registered.smartSwazzlingManager)
        TestProjects.run(tasks[1])
        val rules = File(project.buildDir, "embrace/swazzling-rules.json")
        assertTrue(rules.readText().contains("hooks.jar"))

        // hooks.jar had nothing to swazzle: with the rules, a click listener put in it stays as it is.
        val newHooks = jar("hooks2.jar", click).copyTo(hooksJar, overwrite = true)
        transform(Invocation(false), manager = registered.smartSwazzlingManager)
        assertEquals(entries(newHooks), entries(File(out, "hooks.jar.jar")))

        // The folder is created so the clean task has something to remove.
        val outputs = File(project.buildDir, "intermediates/transforms/swazzle/release").apply { mkdirs() }
        TestProjects.run(tasks[0])
        TestProjects.run(tasks[2])
        assertFalse(outputs.exists() || rules.exists())
        // With the rules gone, the same jar is swazzled again and its output differs.
        transform(Invocation(false), manager = registered.smartSwazzlingManager)
        assertNotEquals(entries(newHooks), entries(File(out, "hooks.jar.jar")))
    }
}
