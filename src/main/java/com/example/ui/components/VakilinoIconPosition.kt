package com.example.ui.components

// Position of an icon within a button
enum class VakilinoIconPosition { START, END }
