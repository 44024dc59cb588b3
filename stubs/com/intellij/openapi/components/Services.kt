// Stand-in for the IDE platform (not the platform): the Kotlin access to an application service.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T =
  ApplicationManager.getApplication().getService(T::class.java)
  ?: throw IllegalStateException("No application service registered for ${T::class.java.name}")
