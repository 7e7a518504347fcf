package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * Each directive names its target by "interface" or "class" and lists methods by name, a JVM
 * descriptor signature and replacement body source. The body's declared parameters and return type
 * must match the descriptor: "(Landroid/view/View;)Z" takes a View and returns boolean, as
 * onLongClick declares. In the bodies, the hook call comes before the $.METHOD call, so it runs
 * first. In Kotlin strings \$ is a literal dollar sign, which keeps both the $.METHOD token and
 * nested names like View$OnClickListener intact.
 */
@Suppress("ComplexMethod")
val swazzleDirectives = setOf(
    SwazzleDirective(mapOf(
        "interface" to "android.view.View\$OnClickListener",
        "methods" to listOf(
            mapOf(
                "name" to "onClick",
                "signature" to "(Landroid/view/View;)V",
                "body" to
                    "public void onClick(android.view.View view) {" +
                    "io.embrace.android.embracesdk.ViewSwazzledHooks.OnClickListener._preOnClick(this, view);" +
                    "\$.METHOD(view);}"
            )
        )
    )),
    SwazzleDirective(mapOf(
        "interface" to "android.view.View\$OnLongClickListener",
        "methods" to listOf(
            mapOf(
                "name" to "onLongClick",
                "signature" to "(Landroid/view/View;)Z",
                "body" to
                    "public boolean onLongClick(android.view.View view) {"+
                    "io.embrace.android.embracesdk.ViewSwazzledHooks.OnLongClickListener._preOnLongClick(this, view);" +
                    "return \$.METHOD(view);}"
            )
        )
    )),
    SwazzleDirective(mapOf(
        "class" to "android.webkit.WebViewClient",
        "methods" to listOf(
            mapOf(
                "name" to "onPageStarted",
                "signature" to "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
                "body" to
                    "public void onPageStarted(android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon) {" +
                    "io.embrace.android.embracesdk.WebViewClientSwazzledHooks._preOnPageStarted(view, url, favicon);" +
                    "return \$.METHOD(view, url, favicon);}"
            )
        )
    )),
    SwazzleDirective(mapOf(
        "class" to "okhttp3.OkHttpClient\$Builder",
        "init" to mapOf(
            "post-body" to
                "{" +
                "io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder._constructorOnPostBody(this);" +
                "}"
        ),
        "methods" to listOf(
            mapOf(
                "name" to "build",
                "signature" to "()Lokhttp3/OkHttpClient;",
                "body" to
                    "public okhttp3.OkHttpClient build() {" +
                    "io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder._preBuild(this);" +
                    "return \$.METHOD();" +
                    "}"
            )
        )
    )),
    SwazzleDirective(mapOf(
        "class" to "com.android.volley.NetworkDispatcher",
        "methods" to listOf(
            mapOf(
                "name" to "parseAndDeliverNetworkError",
                "signature" to "(Lcom/android/volley/Request;Lcom/android/volley/VolleyError;)V",
                "body" to
                    "private void parseAndDeliverNetworkError(com.android.volley.Request request, com.android.volley.VolleyError error) {" +
                    "io.embrace.android.embracesdk.volley.swazzle.callback.com.android.volley.NetworkDispatcher._preParseAndDeliverNetworkError(request, error);" +
                    "return \$.METHOD(request, error);}"
            )
        )
    ))
)
