package kr.co.sysavan.pinkfongid.membership.data.request

/** Marker of the requests the remotes take. */
interface Request
