/*
 * Sealed root type with no members of its own.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class UserInfo
