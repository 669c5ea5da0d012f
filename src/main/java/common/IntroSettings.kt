/*
 * One process-wide flag, false until a caller sets it.
 */
package common

/**
 * Intro choices made from the launch intent.
 */
object IntroSettings {
	var skipIntro = false
}
