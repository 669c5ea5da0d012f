package kr.co.sysavan.pinkfongid.membership.data

/**
 * 현재 Product 목록에서 필요한 인앱 아이디 목록 리턴
 *
 */
val List<Product>.productIds: List<String>
    get() {
        if (this.isNullOrEmpty()) {
            return emptyList()
        }

        // Sale ids come first, then pre-discount ids. Duplicates and the order of the products are
        // kept.
        val list = mutableListOf<String>()
        // 판매가 Product
        this.mapNotNull { it.inApp?.productId }.let { list.addAll(it) }
        // 할인전 Product
        this.mapNotNull { it.originalPriceInApp?.productId }.let { list.addAll(it) }

        return list
    }

/**
 * 원하는 product id와 일치하는 상품을 찾는다.
 *
 * @receiver [List<T: Product>]
 * @param product [String]
 *
 * @return T?
 */
fun <T: Product> List<T>?.findByProduct(product: String): T? {
    // Null or empty input gives null. Only the sale inApp id is matched, not originalPriceInApp,
    // and the first match wins.
    if (this.isNullOrEmpty()) {
        return null
    }

    return this.find { it.inApp?.productId == product }
}

/**
 * 현재 아이디에 연결된 ptv 구독 상품이 하나라도 있는지 확인한다.
 *
 * 빈 목록인 경우 false를 반환
 */
val List<Product.Ptv>?.anyPtvFlagged: Boolean get() {
    if (this.isNullOrEmpty()) {
        return false
    }
    return this.any { it.isSubscribedPtvSubsBoundCurrentId }
}

/**
 * 현재 아이디에 연결되지 않은 ptv 구독 또는 통합 구독 상품이 하나라도 있는지 확인한다.
 *
 * 빈 목록인 경우 false를 반환
 */
val List<Product.Ptv>?.anyPtvAccessible: Boolean get() {
    if (this.isNullOrEmpty()) {
        return false
    }
    return this.any {
        it.isSubscribedPtvSubsNotBoundCurrentId || it.isSubscribedTotalSubsNotBoundCurrentId
    }
}

/**
 * ptv 구독 상품이 하나라도 있는지 확인한다.
 *
 * 빈 목록인 경우 false를 반환
 */
val List<Product.Ptv>?.anyPtvPurchased: Boolean get() {
    if (this.isNullOrEmpty()) {
        return false
    }
    return this.any { it.isSubscribedPtvSubs }
}

/**
 * 현재 아이디에 연결되지 않은 ptv 구독 상품이 하나라도 있는지 확인한다.
 *
 * 빈 목록인 경우 false를 반환
 */
val List<Product.Ptv>?.anyPtvRentable: Boolean get() {
    if (this.isNullOrEmpty()) {
        return false
    }
    return this.any { it.isSubscribedPtvSubsNotBoundCurrentId }
}

/**
 * 통합 구독 상품이 하나라도 있는지 확인한다.
 *
 * 빈 목록인 경우 false를 반환
 */
val List<Product>?.anyProductFlagK: Boolean get() {
    if (this.isNullOrEmpty()) {
        return false
    }
    // true가 하나라도 있을 경우 true를 리턴
    return this.any { it.isSubscribedTotalSubs }
}

/**
 * 현재 아이디에 연결된 통합 구독 상품이 하나라도 있는지 확인한다.
 *
 * 빈 목록인 경우 false를 반환
 */
val List<Product>?.anyProductFlagL: Boolean get() {
    if (this.isNullOrEmpty()) {
        return false
    }
    return this.any { it.isSubscribedTotalSubsBoundCurrentId }
}

/**
 * 현재 아이디에 연결되지 않은 통합 구독 상품이 하나라도 있는지 확인한다.
 */
val List<Product>?.anyProductFlagM: Boolean get() {
    if (this.isNullOrEmpty()) {
        return false
    }
    return this.any { it.isSubscribedTotalSubsNotBoundCurrentId }
}

/**
 * 현재 아이디에 연결되지 않은 nc-item 구독 상품이 하나라도 있는지 확인한다.
 */
val List<Product.Interactive>?.anyInteractive: Boolean get() {
    if (this.isNullOrEmpty()) {
        return false
    }
    return this.any { it.isSubscribedNcItemNotBoundCurrentId }
}

/**
 * 인앱 id가 일치하는 [ProductDetail]을 아직 비어 있는 상품 상세 정보에 채운다.
 */
fun List<Product>?.attachDetails(items: List<ProductDetail>) {
    // Returns with nothing changed when either list is null or empty.
    if (this.isNullOrEmpty() || items.isNullOrEmpty()) {
        return
    }

    // Detail slots that are already filled are never overwritten. For each empty slot, the first
    // detail with a matching id fills it.
    forEach { product ->
        items.forEach { productDetail ->
            // 판매가 Product
            if (product.inApp?.productId == productDetail.productId && product.saleDetail == null) {
                product.saleDetail = productDetail
                // This skips only to the next detail, not the next product. A detail used as
                // saleDetail is therefore not also set as originalDetail, even when both ids are
                // the same.
                return@forEach
            }
            // 할인전 Product
            if (product.originalPriceInApp?.productId == productDetail.productId && product.originalDetail == null) {
                product.originalDetail = productDetail
            }
        }
    }
}
