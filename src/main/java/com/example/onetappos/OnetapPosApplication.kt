/*
 * Holds one AppContainer per process, built on first access of container.
 */
package com.example.onetappos

import android.app.Application
import com.example.onetappos.di.AppContainer

class OnetapPosApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
