/*
 * Public entry point that delegates avatar metadata cleanup to cleanseAvatarMetadataInternal.
 */
package com.example.data

suspend fun cleanseAvatarMetadata() = cleanseAvatarMetadataInternal()
