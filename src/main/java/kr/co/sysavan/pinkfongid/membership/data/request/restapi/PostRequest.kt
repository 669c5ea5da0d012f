/*
 * Sealed base for REST POST requests, where T is the body type and is covariant.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.request.Request

sealed class PostRequest<out T> : Request
