/*
 * Two capture modes for the scanner: single or multi capture.
 */
package com.example.ui.screens

enum class ScannerCaptureMode { SINGLE, MULTI }
