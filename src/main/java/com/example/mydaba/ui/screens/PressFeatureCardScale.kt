package com.example.mydaba.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

// Shrinks the card briefly, then springs it back to full size.
internal suspend fun pressFeatureCardScale(scale: Animatable<Float, AnimationVector1D>) {
    // animateTo suspends until the shrink finishes, so the spring back starts only after it.
    scale.animateTo(0.95f, tween(100))
    // A damping ratio below 1 makes the scale overshoot past 1 and wobble before settling.
    scale.animateTo(1f, spring(dampingRatio = 0.2f, stiffness = 1500f))
}
