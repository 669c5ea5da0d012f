package kr.co.sysavan.bodlebookiap.movie

/** The controls of MovieActivity: ControlBarWithAd's, on MovieActivity. */
class ControlBar(movieActivity: MovieActivity) : ControlBarWithAd<MovieActivity>(movieActivity)
