package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir

object ProjectTypeVerifier {
    /**
     * UNITY when Unity symbols were found, NATIVE when the app has an external native build,
     * OTHER otherwise.
     */
    fun getProjectType(symbolsDir: UnitySymbolsDir?, android: AppExtension): ProjectType {
        val nativeBuild = android.externalNativeBuild
        return when {
            // Unity is checked first, so a Unity export with a CMake build is still UNITY.
            symbolsDir?.isDirPresent == true -> ProjectType.UNITY
            // Either a CMake path or an ndk-build path makes the project NATIVE.
            nativeBuild.cmake.path != null || nativeBuild.ndkBuild.path != null -> ProjectType.NATIVE
            else -> ProjectType.OTHER
        }
    }
}
