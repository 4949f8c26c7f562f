package com.example.onetappos.ui.stockmovements

/** Submission status of a single movement line. */
enum class LineStatus { PENDING, SUBMITTING, SUCCESS, FAILED }
