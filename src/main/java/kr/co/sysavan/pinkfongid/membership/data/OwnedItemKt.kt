package kr.co.sysavan.pinkfongid.membership.data

/**
 * 받은 아이템 리스트 중에 사용가능한 아이템만 걸러서 리턴한다.
 * 만료일이 지난 아이템은 제외된다.
 *
 * @return [OwnedItem] 사용가능한 아이템만 남겨서 리턴
 */
fun List<OwnedItem>.filterActive(): List<OwnedItem> = mapNotNull { if (it.isActive || it.isNcItem) it else null }

/**
 * [OwnedItem] 리스트에서 인앱아이템 id 리스트를 리턴한다. 번들의 경우 포함되어 있는 인앱 리스트도 포함한다.
 *
 * @return List<String> 중복이 제거된 인앱 id 목록
 */
fun List<OwnedItem>.collectAllIds(): List<String> = this.map { it.included.orEmpty() + it.id }.flatten().toSet().toList()
