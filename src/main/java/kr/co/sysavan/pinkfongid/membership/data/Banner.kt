package kr.co.sysavan.pinkfongid.membership.data

/** Marker of the images the store pages show. */
interface Banner
