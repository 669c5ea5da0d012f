/*
 * Sealed base for REST GET requests, which share the Request contract.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.request.Request

sealed class GetRequest : Request
