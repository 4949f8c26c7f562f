package com.example.onetappos.di

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.example.onetappos.OnetapPosApplication

/** Extension to access [AppContainer] from any [CreationExtras]-based ViewModelFactory. */
fun CreationExtras.container(): AppContainer =
    (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as OnetapPosApplication).container
