/*
 * Builds the ASM visitor chain for one class. Starting from the next visitor, it adds a trace
 * printer when logging is at DEBUG or below. It then wraps WebView, OkHttp, Volley, long-click and
 * click adapters in that order, each only when its config flag is on and the adapter accepts the
 * class. The last wrapper built is returned, so events flow click, long-click, Volley, OkHttp,
 * WebView, trace, then the next visitor.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.InstrumentationContext
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OkHttpClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnLongClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.VolleyClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.WebViewClientClassAdapter
import java.io.OutputStreamWriter
import java.io.PrintWriter
import kotlin.text.Charsets
import org.gradle.api.provider.Property
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.util.TraceClassVisitor

fun createClassVisitorImpl(
    classContext: ClassContext,
    nextClassVisitor: ClassVisitor,
    instrumentationContext: InstrumentationContext,
    parameters: Property<SwazzleParams>,
    logger: (() -> String) -> Unit
): ClassVisitor {
    // This API level is passed to every adapter, so the whole chain uses the same ASM version.
    val api = instrumentationContext.apiVersion.get()
    // Wire the ClassVisitor pass-thrus to enable ASM utils and apply custom instrumentation to the Bytecode
    // through the chain until `nextClassVisitor`

    val className = classContext.currentClassData.className
    // The logger takes a lambda, so the message string is only built if the callback invokes it.
    logger { "ASM started for class: $className" }

    // Layer the TraceClassVisitor on top of all other visitors to enable debug logs to be
    // as close as possible to the resulting output bytecode
    val internalNextClassVisitor = if (parameters.get().logLevel.get() <= Logger.EmbraceLogLevel.DEBUG) {
        // Optional Trace Class Visitor (only when we're logging for verbosity)
        TraceClassVisitor(nextClassVisitor, /* printWriter */ PrintWriter(OutputStreamWriter(System.out, Charsets.UTF_8)))
    } else {
        // Above DEBUG no tracing is added, and the adapters feed the next visitor directly.
        nextClassVisitor
    }

    // The config is read once per class, and every shouldInstrument check below uses this same
    // object.
    val config: SwazzlerConfiguration = parameters.get().config.get()

    // Each stage wraps the previous result, and a skipped stage passes the previous visitor
    // through. For example, with only OkHttp and onClick enabled and accepted, the chain is
    // OnClick, then OkHttp, then trace or next.
    val webViewVisitor = if (config.shouldInstrumentWebview() && WebViewClientClassAdapter.accept(classContext)) {
        // WebView Instrumentation
        WebViewClientClassAdapter(api, internalNextClassVisitor, logger).also {
            logger { "ASM started WebView visitor for: $className" }
        }
    } else {
        internalNextClassVisitor
    }

    val okHttpVisitor = if (config.shouldInstrumentOkHttp() && OkHttpClassAdapter.accept(classContext)) {
        // OkHttp3 Instrumentation
        OkHttpClassAdapter(api, webViewVisitor, logger).also {
            logger { "ASM started OkHttp visitor for: $className" }
        }
    } else {
        webViewVisitor
    }

    val volleyVisitor = if (config.shouldInstrumentVolley() && VolleyClassAdapter.accept(classContext)) {
        // Volley Instrumentation
        VolleyClassAdapter(api, okHttpVisitor, logger).also {
            logger { "ASM started Volley visitor for: $className" }
        }
    } else {
        okHttpVisitor
    }

    val onLongClickVisitor = if (config.shouldInstrumentOnLongClick() && OnLongClickClassAdapter.accept(classContext)) {
        // Tracking onLongClicks
        OnLongClickClassAdapter(api, volleyVisitor, logger).also {
            logger { "ASM started Tracking On Long Click visitor for: $className" }
        }
    } else {
        volleyVisitor
    }

    val onClickVisitor = if (config.shouldInstrumentOnClick() && OnClickClassAdapter.accept(classContext)) {
        // Tracking onClicks
        OnClickClassAdapter(api, onLongClickVisitor, logger).also {
            logger { "ASM started Tracking On Click visitor for: $className" }
        }
    } else {
        onLongClickVisitor
    }

    // The outermost visitor receives class events first, so OnClick sees each event before any
    // inner adapter.
    return onClickVisitor
}
