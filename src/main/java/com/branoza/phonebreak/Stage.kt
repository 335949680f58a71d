/*
 * Phases a Challenge moves through, from READY to FAILED or SUCCESS.
 */
package com.branoza.phonebreak

enum class Stage { READY, SETTLING, RUNNING, FAILED, SUCCESS }
