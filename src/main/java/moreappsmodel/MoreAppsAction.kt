package moreappsmodel

/** What the more-apps page asks its caller to do next; handed back as the "nextAction" extra. */
class MoreAppsAction(val nextAction: String)
