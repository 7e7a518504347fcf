/*
 * Drives the swazzle ASM instrumentation as AGP would, on small classes generated in memory, and
 * checks the bytecode that comes out. gen builds each sample, run passes it through a factory
 * after the isInstrumentable check, and insns or text turn the result into comparable strings. The
 * first test takes factories from a real evaluated app project, the second builds one by hand, and
 * the third checks the skip filters alone.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.internal.dsl.InstrumentationImpl
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.TestProjects
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.VarInsnNode
import org.objectweb.asm.util.Printer
import org.objectweb.asm.util.TraceClassVisitor
import java.io.PrintWriter
import java.io.StringWriter

class AsmInstrumentationTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Package prefix of the SDK hook classes that instrumented methods are expected to call.
     */
    private val hooks = "io/embrace/android/embracesdk/"
    private val click = gen("com/example/Click", "java/lang/Object", "android/view/View\$OnClickListener", "onClick" to "(Landroid/view/View;)V")
    private val longClick = gen("com/example/LongClick", "java/lang/Object", "android/view/View\$OnLongClickListener", "onLongClick" to "(Landroid/view/View;)Z")
    private val web = gen("com/example/Web", "android/webkit/WebViewClient", null,
        "onPageStarted" to "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V")
    private val okBuilder = gen("okhttp3/OkHttpClient\$Builder", "java/lang/Object", null, "build" to "()Lokhttp3/OkHttpClient;")
    private val volley = gen("com/android/volley/NetworkDispatcher", "java/lang/Object", null,
        "parseAndDeliverNetworkError" to "(Lcom/android/volley/Request;Lcom/android/volley/VolleyError;)V")
    /**
     * Same onClick name and descriptor as click but no listener interface, so it is the control
     * that no directive should touch.
     */
    private val plain = gen("com/example/Plain", "java/lang/Object", null, "onClick" to "(Landroid/view/View;)V")

    @Test
    fun `ASM path instruments each directive's target through the factory AGP gets`() {
        val variants = mutableMapOf<String, Variant>()
        // The onVariants callback is registered before evaluation and fills variants while
        // evaluate runs, so the map is complete once androidApp returns.
        val project = TestProjects.androidApp(tmp.root, configure = { p ->
            p.extensions.getByType(SwazzlerExtension::class.java).disabledSwazzlingVariants.set(listOf("debug"))
            p.extensions.getByType(ApplicationAndroidComponentsExtension::class.java).onVariants { variants[it.name] = it }
        })
        // AGP's part: build the registered factories with Gradle's ObjectFactory and the parameters
        // AsmVariantAction set.
        val (debugFactory, factory) = listOf("debug", "release").map { name ->
            val instrumentation = variants.getValue(name).instrumentation as InstrumentationImpl
            // When no project visitor exists yet, the registrations are configured and locked with
            // the project's ObjectFactory and ASM9, which creates the factory instances used
            // below.
            if (instrumentation.registeredProjectClassesVisitors.isEmpty()) {
                instrumentation.configureAndLockAsmClassesVisitors(project.objects, ASM9)
            }
            assertEquals(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS, instrumentation.finalAsmFramesComputationMode)
            // One dependencies visitor means the factory was registered with scope ALL, so library
            // classes are instrumented as well as project classes.
            assertEquals(1, instrumentation.registeredDependenciesClassesVisitors.size) // scope ALL
            instrumentation.registeredProjectClassesVisitors.single() as SwazzleAsmClassVisitorFactory
        }
        // debug is disabled for swazzling: its click listener comes out unchanged.
        assertEquals(text(click), text(run(debugFactory, click, "android.view.View\$OnClickListener")))
        // Confirms release has onClick instrumentation on, so the unchanged debug result comes
        // from the disabled variant and not from the config.
        assertTrue(factory.parameters.get().config.get().shouldInstrumentOnClick())

        // Only the leading instructions are checked: the receiver and arguments are loaded and the
        // hook is called before the original body, e.g. onClick starts ALOAD 0 (listener), ALOAD 1
        // (view), then _preOnClick.
        assertHookFirst(run(factory, click, "android.view.View\$OnClickListener"), "onClick", "ALOAD 0", "ALOAD 1",
            "${hooks}ViewSwazzledHooks\$OnClickListener._preOnClick(Landroid/view/View\$OnClickListener;Landroid/view/View;)V")
        assertHookFirst(run(factory, longClick, "android.view.View\$OnLongClickListener"), "onLongClick", "ALOAD 0", "ALOAD 1",
            "${hooks}ViewSwazzledHooks\$OnLongClickListener._preOnLongClick(Landroid/view/View\$OnLongClickListener;Landroid/view/View;)V")
        // WebViewClient is matched through the superclass list, not an interface; its hook takes
        // only the three arguments, so loading starts at ALOAD 1 and the client is not passed.
        assertHookFirst(run(factory, web, supers = listOf("android.webkit.WebViewClient")), "onPageStarted", "ALOAD 1", "ALOAD 2", "ALOAD 3",
            "${hooks}WebViewClientSwazzledHooks._preOnPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V")
        assertHookFirst(run(factory, volley), "parseAndDeliverNetworkError", "ALOAD 1", "ALOAD 2",
            "${hooks}volley/swazzle/callback/com/android/volley/NetworkDispatcher._preParseAndDeliverNetworkError" +
                "(Lcom/android/volley/Request;Lcom/android/volley/VolleyError;)V")
        val ok = run(factory, okBuilder)
        val okHook = "${hooks}okhttp3/swazzle/callback/okhttp3/OkHttpClient\$Builder."
        assertHookFirst(ok, "build", "ALOAD 0", "${okHook}_preBuild(Lokhttp3/OkHttpClient\$Builder;)V")
        // Each return of the constructor is preceded by the post-body hook.
        val postBody = "${okHook}_constructorOnPostBody(Lokhttp3/OkHttpClient\$Builder;)V"
        // gen's constructor has two RETURNs, one per branch of IFEQ; each gets ALOAD 0 and the
        // post-body call in front, while the super constructor call and the branch stay in place.
        assertEquals(listOf("ALOAD 0", "java/lang/Object.<init>()V", "ILOAD 1", "IFEQ", "ALOAD 0", postBody, "RETURN",
            "ALOAD 0", postBody, "RETURN"), insns(ok, "<init>"))
        // A class that matches no directive, even with a method of the same name, comes out unchanged.
        assertEquals(text(plain), text(run(factory, plain)))
    }

    @Test
    fun `a disabled flag and the class skip list leave classes unchanged`() {
        val project = ProjectBuilder.builder().withProjectDir(tmp.root).build()
        // Positional flags; the assertions below show they leave onClick uninstrumented while
        // long-click instrumentation still applies. The class skip list holds one entry in
        // slash-and-.class form.
        val config = SwazzlerConfiguration(false, false, false, false, false, false, emptyList(), listOf("com/example/Skipped.class"),
            emptySet(), true, true, true, false, true, true)
        val params = project.objects.newInstance(SwazzleParams::class.java)
        params.config.set(config)
        params.logLevel.set(Logger.EmbraceLogLevel.WARN)
        params.disabled.set(false)
        params.swazzlingDisabled.set(false)
        val factory = project.objects.newInstance(SwazzleAsmClassVisitorFactory::class.java)
        factory.parameters.set(params)
        factory.instrumentationContext.apiVersion.set(ASM9)

        assertEquals(text(click), text(run(factory, click, "android.view.View\$OnClickListener")))
        assertNotEquals(text(longClick), text(run(factory, longClick, "android.view.View\$OnLongClickListener")))
        // The skip entry matches com.example.Skipped exactly; a longer name sharing the prefix is
        // still instrumentable.
        assertFalse(factory.isInstrumentable(classData("com.example.Skipped")))
        assertTrue(factory.isInstrumentable(classData("com.example.SkippedOther")))
    }

    @Test
    fun `skip filters normalise class and jar names`() {
        val classes = SwazzleFilter(listOf("com.squareup.moshi", "com/example/Foo.class"), SwazzleFilter.Kind.CLASS)
        // Names are compared after normalising slashes and the .class suffix, so a dotted package
        // entry like com.squareup.moshi matches a slash-form class inside it.
        assertTrue(classes.shouldSkip("com/squareup/moshi/Moshi.class"))
        // A listed class also covers its nested classes after $, but not another class whose name
        // merely starts with Foo.
        assertTrue(classes.shouldSkip("com.example.Foo\$Bar"))
        assertFalse(classes.shouldSkip("com.example.FooBar"))
        assertFalse(classes.shouldSkip("com.example.Bar"))
        val jars = SwazzleFilter(listOf("moshi.jar"), SwazzleFilter.Kind.JAR)
        // A jar entry matches a jar whose name adds a version after a dash, e.g. moshi-1.12.0.jar
        // against moshi.jar.
        assertTrue(jars.shouldSkip("moshi-1.12.0.jar"))
        assertFalse(jars.shouldSkip("okhttp.jar"))
    }

    private fun classData(name: String, interfaces: List<String> = emptyList(), supers: List<String> = listOf("java.lang.Object")) =
        object : ClassData {
            override val className = name
            override val classAnnotations = emptyList<String>()
            override val interfaces = interfaces
            override val superClasses = supers
        }

    /** AGP's part: a class the factory does not find instrumentable passes through unchanged. */
    private fun run(factory: AsmClassVisitorFactory<*>, bytes: ByteArray, vararg interfaces: String,
                    supers: List<String> = listOf("java.lang.Object")): ByteArray {
        // ClassData uses dotted names, so the internal name read from the bytes is converted, e.g.
        // com/example/Click becomes com.example.Click.
        val data = classData(ClassReader(bytes).className.replace('/', '.'), interfaces.toList(), supers)
        if (!factory.isInstrumentable(data)) {
            return bytes
        }
        val context = object : ClassContext {
            override val currentClassData = data
            // Every lookup of another class answers null; only the interfaces and superclasses
            // passed to run describe the hierarchy.
            override fun loadClassData(className: String): ClassData? = null
        }
        val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
        ClassReader(bytes).accept(factory.createClassVisitor(context, writer), 0)
        return writer.toByteArray()
    }

    private fun insns(bytes: ByteArray, method: String): List<String> {
        val node = ClassNode().also { ClassReader(bytes).accept(it, 0) }
        // Pseudo-instructions such as labels, line numbers and frames have opcode -1 and are
        // dropped, leaving only real instructions in order.
        return node.methods.single { it.name == method }.instructions.filter { it.opcode >= 0 }.map {
            // Calls print as owner.name plus descriptor without their opcode, variable loads as
            // opcode and slot, and the rest, e.g. IFEQ, as the bare opcode without jump target.
            when (it) {
                is MethodInsnNode -> "${it.owner}.${it.name}${it.desc}"
                is VarInsnNode -> "${Printer.OPCODES[it.opcode]} ${it.`var`}"
                else -> Printer.OPCODES[it.opcode]
            }
        }
    }

    /**
     * Compares only a prefix of the method's instructions, so the original body after the hook
     * does not matter.
     */
    private fun assertHookFirst(bytes: ByteArray, method: String, vararg expected: String) =
        assertEquals(expected.toList(), insns(bytes, method).take(expected.size))

    /**
     * A textual dump of the whole class; equal dumps are how the tests check that a class came out
     * unchanged.
     */
    private fun text(bytes: ByteArray) = StringWriter().also { ClassReader(bytes).accept(TraceClassVisitor(PrintWriter(it)), 0) }.toString()

    /** A class whose constructor returns on two paths and whose methods return a default value. */
    private fun gen(name: String, superName: String, itf: String?, method: Pair<String, String>): ByteArray {
        val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)
        cw.visit(V1_6, ACC_PUBLIC, name, null, superName, itf?.let { arrayOf(it) })
        cw.visitMethod(ACC_PUBLIC, "<init>", "(Z)V", null, null).apply {
            visitCode(); visitVarInsn(ALOAD, 0); visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false)
            // ILOAD 1 reads the boolean argument; IFEQ jumps to end when it is false, so each
            // branch ends in its own RETURN.
            val end = Label(); visitVarInsn(ILOAD, 1); visitJumpInsn(IFEQ, end); visitInsn(RETURN)
            visitLabel(end); visitInsn(RETURN); visitMaxs(0, 0); visitEnd()
        }
        val ret = Type.getReturnType(method.second)
        cw.visitMethod(ACC_PUBLIC, method.first, method.second, null, null).apply {
            visitCode()
            // The body is just a default return for the descriptor: RETURN for void, false for
            // boolean, null for any other type, which in these samples is always an object.
            when (ret.sort) {
                Type.VOID -> visitInsn(RETURN)
                Type.BOOLEAN -> { visitInsn(ICONST_0); visitInsn(IRETURN) }
                else -> { visitInsn(ACONST_NULL); visitInsn(ARETURN) }
            }
            visitMaxs(0, 0); visitEnd()
        }
        cw.visitEnd()
        return cw.toByteArray()
    }
}
