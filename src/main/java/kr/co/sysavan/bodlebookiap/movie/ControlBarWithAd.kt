/*
 * Drives the on-screen playback controls of a video player activity: a bottom bar (clControl) and
 * a second bar (clControlNavi) that slide in and out, a seek bar with time labels, a lock mode and
 * a translation pop-up. Every playback request (play, pause, seek, previous, next, repeat,
 * shuffle, finish) goes to the host activity through ControlBarHost; this class only tracks UI
 * state. Taps on rlTouch toggle both bars through playAnimationBottom and playAnimationTop, and
 * two CountDownTimers hide them again after waitTime. A shared Handler runs the once-a-second time
 * refresh, the debounced previous/next request and the translation dialog's delayed auto-play.
 */
package kr.co.sysavan.bodlebookiap.movie

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import kr.co.sysavan.bodlebookiap.ApiModels
import kr.co.sysavan.bodlebookiap.AppConfig
import kr.co.sysavan.bodlebookiap.PlayMovieInfo
import kr.co.sysavan.bodlebookiap.R
import kr.co.sysavan.bodlebookiap.UiUtils
import kr.co.sysavan.bodlebookiap.ViewScaler
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker
import kr.co.sysavan.halib.SSImageButton2
import kr.co.sysavan.halib.SSImgProgressBar
import kr.co.sysavan.bodlebookiap.utilities.TintStateImageView

/**
 * Bound to an Activity that also implements ControlBarHost. Every view is looked up from that
 * activity in init, so the content view holding these ids must already be set before construction.
 */
open class ControlBarWithAd<A>(val movieWithAdActivity: A) where A : Activity, A : ControlBarHost {
    /**
     * Settled visibility of a bar, written only when a slide animation ends. None means no slide
     * has finished yet; in that state a tap on rlTouch only moves the touch marker.
     */
    enum class ControlState {
        None, Hide, Show
    }

    /**
     * Direction of the most recently started slide. It is set before the animation runs, so a
     * second request for the same direction is dropped even while that slide is still playing.
     */
    enum class AniMode {
        None, FromHideToShow, FromShowToHide
    }

    private var aniModeBottom = AniMode.None // 하단바 애니 상태

    private var aniModeTop = AniMode.None // 우측바 애니 상태
    private var controlStateBottom = ControlState.None // 하단바 상태

    private var controlStateTop = ControlState.None // 우측바 상태
    /**
     * The last slide handed to clControl. Its listener is detached before a new slide is built, so
     * a stale onAnimationEnd cannot overwrite controlStateBottom.
     */
    private var animationBottom: Animation? = null

    private var animationTop: Animation? = null

    private lateinit var animationTouched: Animation
    /**
     * True between onAnimationStart and onAnimationEnd. playAnimationBottom refuses any new
     * request while it is set, so a slide is never interrupted.
     */
    private var animatingBottom = false

    private var animatingTop = false

    /**
     * While true, playAnimationTop does nothing and taps do not toggle clControlNavi. lockScreen
     * and unlockScreen set it; setControllerLocked sets it without changing any view.
     */
    private var controllerLocked = false
    private var ivTouchWidth = 0 // touched 이미지의 폭/높이 (ivTouch 위치 보정용)
    private var ivTouchHeight = 0

    private lateinit var clControl: View
    private lateinit var clControlNavi: View

    private lateinit var rlTouch: View

    private lateinit var clRoot: ConstraintLayout

    private lateinit var ivTouch: ImageView
    private lateinit var seekBarPlayPos: SeekBar
    private lateinit var pbPlayPos: SSImgProgressBar
    private lateinit var tvCurrentPlayTime: TextView

    private lateinit var tvTotalPlayTime: TextView
    private val unlockedControl: ConstraintLayout // 잠금해제 상태의 cl_control_unlocked

    /**
     * Shows the locked overlay and turns a 3-second hold on its unlock icon into unlockScreen.
     */
    private val screenLocker: ScreenLocker

    private val ivHome: ImageView
    private val ivRepeat: ImageView

    private val ivPrev: ImageView // 이전
    private val ivPlayPause: ImageView // 플레이/일시정지 버튼

    private val ivNext: ImageView // 다음 버튼

    private val ivShuffle: ImageView // 셔플
    private val ivScreenLock: ImageView
    private val drawablePlayButton: Drawable
    private val drawablePauseButton: Drawable
    private val drawableRepeatAll: Drawable
    private val drawableRepeatOne: Drawable
    private val drawableShuffleOn: Drawable
    private val drawableShuffleOff: Drawable

    private var waitTime: Int // 컨트롤바 자동 사라짐 적용 시간 ms
    private var repeatAll // 전체 반복 여부
            : Boolean
    private var shuffle // drawableShuffleOn/Off 값의 변수 값
            = false

    // 사용자가 시크바를 드래그 중이면 true
    private var movingSeekBar = false
    private var playPauseState // 플레이/일시정지 버튼이 눌린 상태  Val 'PAUSED' => 일시정지 &  'PLAYING' => 플레이
            : Int = PLAYING

    // 번역 버튼 눌렀을때 띄워주는 다이얼로그 뷰
    private var viewTranslationOrPlayDialog: RelativeLayout? = null
    /**
     * Second-level dialog holding the translated text, opened from the first dialog's show button;
     * while it exists, the first dialog's play button does nothing. A non-null
     * viewTranslationOrPlayDialog is read elsewhere as "a translation dialog is open", which
     * blocks rlTouch toggling and changes play/pause and prev/next handling.
     */
    private var viewTranslationViewDialog: RelativeLayout? = null
    /**
     * Each fires once after waitTime: the tick interval equals the duration, so onTick does no
     * work and only onFinish matters. Restarting through setDownAniCompleteTop/Bottom resets the
     * full delay.
     */
    private lateinit var countDownAniCompleteTop: CountDownTimer

    private lateinit var countDownAniCompleteBottom: CountDownTimer
    /**
     * Null until the first previous/next tap. Each tap replaces it, which gives the 500 ms
     * debounce in setPrevNextControl.
     */
    private var countDownPrevNextControl: CountDownTimer? = null
    /**
     * Posted with a 4000 ms delay in PlayAll mode. It is removed by hideAboutTranslationDialogs
     * and by each dialog button, so a user choice wins over the automatic one.
     */
    private lateinit var autoHideAboutTranslationDialogAndPlay: Runnable

    /**
     * Self-reposting loop started by startAutoRefreshPlayTime.
     */
    private lateinit var runnableRefreshPlayTimes: RunnableRefreshPlayTimes

    init {
        clControl = movieWithAdActivity.findViewById(R.id.cl_control)

        ivHome = clControl.findViewById(R.id.iv_home)
        ivRepeat = clControl.findViewById(R.id.iv_repeat)

        ivPrev = clControl.findViewById(R.id.iv_prev)

        ivPlayPause = clControl.findViewById(R.id.iv_play_pause)
        ivNext = clControl.findViewById(R.id.iv_next)

        ivShuffle = clControl.findViewById(R.id.iv_shuffle)
        ivScreenLock = clControl.findViewById(R.id.iv_screen_lock)

        // On API 21 and up the theme-aware overload is used with no theme; older versions only
        // have the single-argument getDrawable.
        drawablePlayButton =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) clControl.resources.getDrawable(R.drawable.selector_btn_play, null) else
                clControl.resources.getDrawable(R.drawable.selector_btn_play)

        drawablePauseButton =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) clControl.resources.getDrawable(R.drawable.selector_btn_pause, null) else
                clControl.resources.getDrawable(R.drawable.selector_btn_pause)

        drawableRepeatAll =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) clControl.resources.getDrawable(R.drawable.selector_btn_repeat_all, null) else
                clControl.resources.getDrawable(R.drawable.selector_btn_repeat_all)

        drawableRepeatOne =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) clControl.resources.getDrawable(R.drawable.selector_btn_repeat_one, null) else
                clControl.resources.getDrawable(R.drawable.selector_btn_repeat_one)

        drawableShuffleOn =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) clControl.resources.getDrawable(R.drawable.selector_btn_shuffle_on, null) else
                clControl.resources.getDrawable(R.drawable.selector_btn_shuffle_on)

        drawableShuffleOff =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) clControl.resources.getDrawable(R.drawable.selector_btn_shuffle_off, null) else
                clControl.resources.getDrawable(R.drawable.selector_btn_shuffle_off)

        clControlNavi = movieWithAdActivity.findViewById(R.id.cl_navi_control)

        rlTouch = movieWithAdActivity.findViewById(R.id.rl_touch)

        clRoot = movieWithAdActivity.findViewById(R.id.cl_movie_view_root)
        ivTouch = movieWithAdActivity.findViewById(R.id.iv_touch)
        seekBarPlayPos = movieWithAdActivity.findViewById(R.id.sb_current_playpos)
        pbPlayPos = movieWithAdActivity.findViewById(R.id.pb_current_playpos)
        tvCurrentPlayTime = movieWithAdActivity.findViewById(R.id.tv_current_playtime)
        tvTotalPlayTime = movieWithAdActivity.findViewById(R.id.tv_total_playtime)

        unlockedControl = movieWithAdActivity.findViewById(R.id.cl_control_unlocked)

        screenLocker = ScreenLocker(movieWithAdActivity)

        // Both bars start with no recorded direction and no settled state, so the first
        // playAnimationBottom/Top call in either direction is accepted.
        aniModeBottom = AniMode.None
        aniModeTop = AniMode.None
        controlStateBottom = ControlState.None
        controlStateTop = ControlState.None
        animationTouched = AnimationUtils.loadAnimation(movieWithAdActivity.applicationContext, R.anim.movie_touched)
        // Read only when the two auto-hide timers below are created, so changing waitTime later
        // does not change their delay.
        waitTime = 2500
        // The first repeat tap flips this to false and shows drawableRepeatOne.
        repeatAll = true
        calcImageSize()

        // initMovieControlBar ends with unlockScreen, which makes clControlNavi VISIBLE.
        // initAnimation must run after it so both bars start INVISIBLE; otherwise the first
        // FromHideToShow would find the bar already visible and start no slide.
        initMovieControlBar()
        initMovieNaviControlBar()
        initAnimation()

        // Auto-hide for clControlNavi. The hide only runs if the bar has settled in Show, so a
        // timer that ends while the bar is hidden or mid-slide has no effect.
        countDownAniCompleteTop = object : CountDownTimer(waitTime.toLong(), waitTime.toLong()) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                if (controlStateTop == ControlState.Show) {
                    playAnimationTop(AniMode.FromShowToHide, false)
                }
            }
        }

        // Same auto-hide rule for clControl, keyed on controlStateBottom.
        countDownAniCompleteBottom = object : CountDownTimer(waitTime.toLong(), waitTime.toLong()) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                if (controlStateBottom == ControlState.Show) {
                    playAnimationBottom(AniMode.FromShowToHide, false)
                }
            }
        }

        // PlayAll auto-advance: closes both translation dialogs, resumes playback and restarts
        // only the bottom auto-hide.
        autoHideAboutTranslationDialogAndPlay = object : Runnable {
            override fun run() {
                hideAboutTranslationDialogs()
                movieWithAdActivity.requestPlay()
                setDownAniCompleteBottom(false)
            }
        }

        runnableRefreshPlayTimes = RunnableRefreshPlayTimes()
    }

    /**
     * Decodes the touched drawable only to record its pixel width and height, which showTouch uses
     * to center the marker on the finger.
     */
    private fun calcImageSize() {
        val bitmap = BitmapFactory.decodeResource(movieWithAdActivity.resources, R.drawable.touched)

        ivTouchWidth = bitmap.width
        ivTouchHeight = bitmap.height

        // 크기만 필요하므로 사용 후 recycle() 로 메모리를 해제한다.
        bitmap.recycle()
    }

    /**
     * Wires all seven control buttons to one listener that tells them apart by view id, then
     * starts in unlocked mode.
     */
    private fun initMovieControlBar() {
        val listener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Taps are ignored once the bottom bar has settled hidden. While the state is
                // still None or Show, they go through.
                if (controlStateBottom == ControlState.Hide) {
                    return
                }

                if (ivHome.id == v.id) {
                    // 홈 화면으로 이동
                    AnalyticsTracker.getInstance().logPlayerControlbarTap("home")
                    movieWithAdActivity.requestFinish()
                } else if (ivRepeat.id == v.id) {
                    // 반복 버튼: 한 개를 반복할 것인지/전체를 반복할 지 선택
                    repeatAll = !repeatAll

                    // The icon shows the mode just switched to; the host is told only after the
                    // icon changes.
                    if (repeatAll) {
                        // 전체 반복 모드 함수
                        AnalyticsTracker.getInstance().logPlayerControlbarTap("repeat_all")
                        ivRepeat.setImageDrawable(drawableRepeatAll)
                    } else {
                        // 한 개 반복 모드 함수
                        AnalyticsTracker.getInstance().logPlayerControlbarTap("repeat_one")
                        ivRepeat.setImageDrawable(drawableRepeatOne)
                    }

                    movieWithAdActivity.requestRepeat()
                } else if (ivPrev.id == v.id) {
                    // 이전 버튼
                    AnalyticsTracker.getInstance().logPlayerControlbarTap("prev")
                    // Prev and next do not call the host directly. setPrevNextControl waits 500
                    // ms, so quick repeated taps send one request.
                    setPrevNextControl(true)
                } else if (ivPlayPause.id == v.id) {
                    // playPauseState records what the button last did, not the player state;
                    // refreshPlayPause resyncs it from exoPlayer.playWhenReady.
                    if (playPauseState == PLAYING) {
                        // 일시정지 상태로 만들어준다.
                        AnalyticsTracker.getInstance().logPlayerControlbarTap("pause")

                        ivPlayPause.setImageDrawable(drawablePlayButton)
                        playPauseState = PAUSED

                        // With the translation dialog open, playback is not paused and the timers
                        // are not restarted; only the dialog's pending auto-play is cancelled.
                        if (viewTranslationOrPlayDialog == null) {
                            movieWithAdActivity.requestPause()
                            setDownAniCompleteBottom(false)
                            setDownAniCompleteTop(false)
                        } else {
                            handler.removeCallbacks(autoHideAboutTranslationDialogAndPlay)
                        }
                    } else {
                        // Resuming closes any translation dialog first, then restarts both
                        // auto-hide timers.
                        AnalyticsTracker.getInstance().logPlayerControlbarTap("play")

                        if (viewTranslationOrPlayDialog != null)
                            hideAboutTranslationDialogs()

                        movieWithAdActivity.requestPlay()

                        setDownAniCompleteBottom(false)
                        setDownAniCompleteTop(false)

                        ivPlayPause.setImageDrawable(drawablePauseButton)
                        playPauseState = PLAYING
                    }
                } else if (ivNext.id == v.id) {
                    // 다음 버튼
                    AnalyticsTracker.getInstance().logPlayerControlbarTap("next")
                    setPrevNextControl(false)
                } else if (ivShuffle.id == v.id) {
                    // 셔플하기 위함
                    AnalyticsTracker.getInstance().logPlayerControlbarTap("shuffle")
                    // Two analytics events are logged per tap: the generic "shuffle" and the
                    // resulting on/off state.
                    shuffle = !shuffle
                    if (shuffle) {
                        AnalyticsTracker.getInstance().logPlayerControlbarTap("shuffle_on")
                        ivShuffle.setImageDrawable(drawableShuffleOn)
                    } else {
                        AnalyticsTracker.getInstance().logPlayerControlbarTap("shuffle_off")
                        ivShuffle.setImageDrawable(drawableShuffleOff)
                    }

                    movieWithAdActivity.requestShuffle()
                } else if (ivScreenLock.id == v.id) {
                    // 잠금화면 조작
                    AnalyticsTracker.getInstance().logPlayerControlbarTap("lock")
                    lockScreen()
                }
            }
        }

        ivHome.setOnClickListener(listener)
        ivRepeat.setOnClickListener(listener)
        ivPrev.setOnClickListener(listener)
        ivPlayPause.setOnClickListener(listener)
        ivNext.setOnClickListener(listener)
        ivShuffle.setOnClickListener(listener)
        ivScreenLock.setOnClickListener(listener)

        // Construction always starts unlocked, which also writes false to the stored
        // "screen_locked" value.
        unlockScreen()
    }

    /**
     * Hides the unlocked buttons and clControlNavi with GONE and shows the locked overlay; the
     * bottom bar keeps its current visibility. The flag is stored through UiUtils.
     */
    private fun lockScreen() {
        controllerLocked = true
        unlockedControl.visibility = View.GONE
        clControlNavi.visibility = View.GONE
        screenLocker.show()

        UiUtils.putValue("screen_locked", true)
    }

    /**
     * Reverse of lockScreen, called from construction and when the 3-second unlock hold completes.
     * It makes clControlNavi VISIBLE directly, without an animation and without changing
     * controlStateTop.
     */
    private fun unlockScreen() {
        controllerLocked = false
        screenLocker.hide()
        unlockedControl.visibility = View.VISIBLE
        clControlNavi.visibility = View.VISIBLE

        UiUtils.putValue("screen_locked", false)
    }

    /**
     * Fits the seek bar thumb to the screen and links the seek bar to pbPlayPos, the time labels
     * and the host's seekTo.
     */
    private fun initMovieNaviControlBar() {
        val drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            movieWithAdActivity.resources.getDrawable(R.drawable.slider_fong, null) else
            movieWithAdActivity.resources.getDrawable(R.drawable.slider_fong)
        // The cast requires slider_fong to load as a BitmapDrawable; any other drawable type
        // throws ClassCastException here.
        val bitmapDrawable = drawable as BitmapDrawable

        // 시크바 썸 이미지를 화면 비율에 맞춰 크기 조정한다.
        val drawableThumb: Drawable = BitmapDrawable(
            movieWithAdActivity.getResources(),
            Bitmap.createScaledBitmap(bitmapDrawable.bitmap, (110 * AppConfig.imageScale).toInt(), (102 * AppConfig.imageScale).toInt(), false)
        )

        val wm = movieWithAdActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val displayMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(displayMetrics)

        // The thumb is 110 x 102 scaled by AppConfig.imageScale, so 0.5 gives 55 x 51 px; filter
        // false means nearest-neighbour scaling.
        seekBarPlayPos.thumb = drawableThumb
        seekBarPlayPos.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Fires for user drags and for programmatic progress sets from refreshPlayTimes. Only
            // user changes restart the auto-hide timers, so the bars stay up while dragging.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    setDownAniCompleteBottom(false)
                    setDownAniCompleteTop(false)
                }

                // pbPlayPos mirrors every progress change, and refreshPlayTimes(false) only
                // redraws the labels. While dragging, it shows the thumb's time instead of the
                // player's.
                pbPlayPos.setProgress(progress)
                refreshPlayTimes(false)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                movingSeekBar = true
            }

            // The seek happens once on release, not during the drag. Progress is in seconds, so 83
            // becomes seekTo(83000) ms; outside the Play load state the release seeks nothing.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (movingSeekBar && movieWithAdActivity.loadState.name ==
                    MovieWithAdActivity.LoadState.Play.name
                ) {
                    movieWithAdActivity.seekTo((seekBar.progress * 1000).toLong())
                }

                movingSeekBar = false
            }
        })
    }

    // rlTouch 터치 시 컨트롤바 표시/숨김 및 터치 효과 처리
    private fun initAnimation() {
        // The touch marker pulses back and forth until ACTION_UP cancels it.
        animationTouched.repeatCount = Animation.INFINITE
        animationTouched.repeatMode = Animation.REVERSE

        clControlNavi.visibility = View.INVISIBLE
        clControl.visibility = View.INVISIBLE

        rlTouch.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // While the translation dialog is open, every touch is ignored and false is
                // returned.
                if (viewTranslationOrPlayDialog == null) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // Both bars toggle together. clControlNavi is skipped while locked, so
                            // only the bottom bar reacts.
                            if (controlStateBottom == ControlState.Hide) {
                                playAnimationBottom(AniMode.FromHideToShow, true)

                                if (!isControllerLocked()) {
                                    playAnimationTop(AniMode.FromHideToShow, true)
                                }
                            } else if (controlStateBottom == ControlState.Show) {
                                playAnimationBottom(AniMode.FromShowToHide, false)

                                if (!isControllerLocked()) {
                                    playAnimationTop(AniMode.FromShowToHide, false)
                                }
                            }

                            ivTouch.visibility = View.VISIBLE
                            ivTouch.startAnimation(animationTouched)
                            showTouch(true, event.x.toInt(), event.y.toInt())
                            // Returning true for ACTION_DOWN claims the gesture, so the MOVE and
                            // UP events that follow reach this listener.
                            return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            showTouch(true, event.x.toInt(), event.y.toInt())
                        }
                        MotionEvent.ACTION_UP -> {
                            // Cancelling and clearing the animation stops the pulse before the
                            // marker is hidden. ACTION_UP then falls through to return false, like
                            // MOVE.
                            animationTouched.cancel()
                            ivTouch.clearAnimation()
                            ivTouch.visibility = View.INVISIBLE
                            showTouch(false, 0, 0)
                        }
                    }
                }

                return false
            }
        })
    }

    /**
     * Moves ivTouch so its center sits under (x, y) by offsetting its margins by half the bitmap
     * size. Example: a 120 x 120 marker touched at (400, 300) gets left 340 and top 240. The new
     * params are RelativeLayout.LayoutParams, so ivTouch's parent must be a RelativeLayout.
     */
    fun showTouch(show: Boolean?, x : Int, y: Int) {
        val params = ViewGroup.MarginLayoutParams(ivTouch.layoutParams)
        params.leftMargin = x - ivTouchWidth / 2
        params.topMargin = y - ivTouchHeight / 2

        ivTouch.layoutParams = RelativeLayout.LayoutParams(params)
    }

    // 번역 버튼 눌렀을때 띄워주는 다이얼로그
    fun showTranslationShowOrPlayDialog(ti: ApiModels.StringPair) {
        // Closing any open dialogs first also removes a pending auto-play, so at most one 4-second
        // timer is queued.
        hideAboutTranslationDialogs()
        // PlayAll 모드 이면
        if (movieWithAdActivity.playMovieInfo.playMode === PlayMovieInfo.PlayMode.PlayAll) {
            // 4 초 후 다이얼로그를 닫고 재생
            handler.postDelayed(autoHideAboutTranslationDialogAndPlay, 4000)
        }

        // ti.value fills the four title views and the detail dialog's title; ti.key becomes the
        // detail dialog's body text.
        viewTranslationOrPlayDialog =
            View.inflate(movieWithAdActivity, R.layout.translation_or_play_dialog, null) as RelativeLayout?

        if (viewTranslationOrPlayDialog != null) {
            val ids = intArrayOf(R.id.tv_booktitle1, R.id.tv_booktitle2, R.id.tv_booktitle3, R.id.tv_booktitle4)
            for (i in ids) {
                val child = viewTranslationOrPlayDialog!!.findViewById<TextView>(i)
                child.text = ti.value
            }

            viewTranslationOrPlayDialog!!.findViewById<SSImageButton2>(R.id.btn_translation_show)
                .setOnClickListener(object : View.OnClickListener {
                    // Opening the detail view cancels the PlayAll auto-play, so playback waits for
                    // the user. A second tap while the detail view is open does nothing.
                    override fun onClick(v: View) {
                        handler.removeCallbacks(autoHideAboutTranslationDialogAndPlay)

                        if (viewTranslationViewDialog == null) {
                            viewTranslationViewDialog =
                                View.inflate(movieWithAdActivity, R.layout.translation_view_dialog, null) as RelativeLayout?

                            if (viewTranslationViewDialog != null) {
                                val bookTitleTextView =
                                    viewTranslationViewDialog!!.findViewById<TextView>(R.id.tv_book_title)
                                bookTitleTextView.text = ti.value

                                val bookContentTextView =
                                    viewTranslationViewDialog!!.findViewById<TextView>(R.id.tv_book_text)
                                bookContentTextView.text = ti.key

                                viewTranslationViewDialog!!.findViewById<TintStateImageView>(R.id.iv_close)
                                    .setOnClickListener(View.OnClickListener {
                                        // Closing the detail view leaves the first dialog in
                                        // place, which again enables its play button.
                                        clRoot.removeView(viewTranslationViewDialog)
                                        viewTranslationViewDialog = null;
                                    })

                                val rlDialog =
                                    viewTranslationViewDialog!!.findViewById<RelativeLayout>(R.id.rl_dialog)
                                // 자식 뷰 w & h 비율 보정을 해당 뷰와 그 모든 자식 뷰에 적용한다.
                                ViewScaler.scaleViewTree(AppConfig.scale, rlDialog, true)

                                clRoot.addView(viewTranslationViewDialog)
                            }
                        }
                    }

                })

            viewTranslationOrPlayDialog!!.findViewById<SSImageButton2>(R.id.btn_translation_play)
                .setOnClickListener(object : View.OnClickListener {
                    // Play is ignored while the detail view is open. Otherwise both dialogs close,
                    // playback resumes and only the bottom auto-hide restarts.
                    override fun onClick(v: View) {
                        handler.removeCallbacks(autoHideAboutTranslationDialogAndPlay)

                        if (viewTranslationViewDialog == null) {
                            hideAboutTranslationDialogs()
                            movieWithAdActivity.requestPlay()
                            setDownAniCompleteBottom(false)
                        }
                    }
                })

            // The dialog tree is scaled before clRoot.addView, which adds it as clRoot's last
            // child.
            val rlDialog =
                viewTranslationOrPlayDialog!!.findViewById<RelativeLayout>(R.id.rl_dialog)
            // 자식 뷰 w & h 비율 보정을 해당 뷰와 그 모든 자식 뷰에 적용한다.
            ViewScaler.scaleViewTree(AppConfig.scale, rlDialog, true)

            clRoot.addView(viewTranslationOrPlayDialog)
        }
    }

    // 하단바 Show/Hide 애니메이션
    fun playAnimationBottom(paramAniMode: AniMode, paramReserveReverseAni: Boolean) {
        // A request that repeats the last direction is dropped, and so is any request made while a
        // slide runs. Example: two quick taps request FromHideToShow, then FromShowToHide; the
        // second is lost if the first slide is still within its 350 ms.
        if (aniModeBottom === paramAniMode) return
        if (animatingBottom) return

        if (animationBottom != null) {
            // Detaching the old listener keeps a finished or replaced slide from writing
            // controlStateBottom later.
            animationBottom!!.setAnimationListener(null)
        }

        aniModeBottom = paramAniMode

        // The else branch covers AniMode.None.
        val animResId = when(paramAniMode) {
            AniMode.FromHideToShow -> R.anim.slide_down_show
            AniMode.FromShowToHide -> R.anim.slide_up_hide
            else -> R.anim.slide_up_none
        }

        val animSlide = AnimationUtils.loadAnimation(movieWithAdActivity.applicationContext, animResId)
        animSlide.duration = 350
        animSlide.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                animatingBottom = true
                // A hide that starts on an already invisible bar leaves it invisible. Every other
                // case makes the bar visible so the slide-in is drawn.
                if (paramAniMode == AniMode.FromShowToHide && clControl.visibility.equals(
                        View.INVISIBLE
                    )
                ) return
                clControl.visibility = View.VISIBLE
            }

            // controlStateBottom changes only here. With paramReserveReverseAni true, the bar
            // hides itself again after waitTime; rlTouch passes true when showing and false when
            // hiding.
            override fun onAnimationEnd(animation: Animation) {
                animatingBottom = false
                if (paramAniMode == AniMode.FromShowToHide) {
                    controlStateBottom = ControlState.Hide
                    clControl.visibility = View.INVISIBLE
                } else if (paramAniMode == AniMode.FromHideToShow) {
                    controlStateBottom = ControlState.Show
                }
                if (paramReserveReverseAni) {
                    setDownAniCompleteBottom(false)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        // The slide starts only if the bar is in its starting visibility (VISIBLE to hide,
        // INVISIBLE to show). If not, aniModeBottom is still updated but no listener runs, so
        // controlStateBottom keeps its value.
        val visible = if (paramAniMode == AniMode.FromShowToHide) View.VISIBLE else View.INVISIBLE
        if (clControl.visibility.equals(visible)) clControl.startAnimation(animSlide)
        animationBottom = animSlide
    }

    /**
     * Sets only the flag; the locked overlay and hidden buttons are switched by lockScreen and
     * unlockScreen.
     */
    fun setControllerLocked(paramControllerLocked: Boolean) {
        controllerLocked = paramControllerLocked
    }

    fun isControllerLocked(): Boolean {
        return controllerLocked
    }

    /**
     * Removes the pending auto-play and both dialogs from clRoot. With nothing open, it only
     * removes the callback.
     */
    fun hideAboutTranslationDialogs() {
        handler.removeCallbacks(autoHideAboutTranslationDialogAndPlay)

        if (viewTranslationOrPlayDialog != null) {
            clRoot.removeView(viewTranslationOrPlayDialog)
            viewTranslationOrPlayDialog = null
        }

        if (viewTranslationViewDialog != null) {
            clRoot.removeView(viewTranslationViewDialog)
            viewTranslationViewDialog = null
        }
    }

    // 우측바 Show/Hide 애니메이션
    fun playAnimationTop(paramAniMode: AniMode, paramReserveReverseAni: Boolean) {
        // Same guards as playAnimationBottom. In addition, while controllerLocked nothing runs
        // except detaching the previous listener, and aniModeTop keeps its old value.
        if (aniModeTop == paramAniMode) {
            return
        }
        if (animatingTop) {
            return
        }

        if (animationTop != null) {
            animationTop!!.setAnimationListener(null)
        }

        if (controllerLocked) {
            return
        }

        aniModeTop = paramAniMode

        // clControlNavi uses the opposite slide directions to the bottom bar: up to show, down to
        // hide.
        val animResId = when(paramAniMode) {
            AniMode.FromHideToShow -> R.anim.slide_up_show
            AniMode.FromShowToHide -> R.anim.slide_down_hide
            else -> R.anim.slide_down_none
        }

        val animSlide = AnimationUtils.loadAnimation(movieWithAdActivity.applicationContext, animResId)
        animSlide.duration = 350
        animSlide.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                animatingTop = true
                if (paramAniMode == AniMode.FromShowToHide && clControlNavi.visibility.equals(View.INVISIBLE)) {
                    return
                }
                clControlNavi.visibility = View.VISIBLE
            }

            // Mirror of the bottom bar's end handler, for controlStateTop and the top auto-hide
            // timer.
            override fun onAnimationEnd(animation: Animation) {
                animatingTop = false
                if (paramAniMode == AniMode.FromShowToHide) {
                    controlStateTop = ControlState.Hide
                    clControlNavi.visibility = View.INVISIBLE
                } else if (paramAniMode == AniMode.FromHideToShow) {
                    controlStateTop = ControlState.Show
                }
                if (paramReserveReverseAni) {
                    setDownAniCompleteTop(false)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        // Same starting-visibility gate as the bottom bar.
        val visible = if (paramAniMode == AniMode.FromShowToHide) View.VISIBLE else View.INVISIBLE
        if (clControlNavi.visibility.equals(visible)) clControlNavi.startAnimation(animSlide)
        animationTop = animSlide
    }

    /**
     * Resyncs the icon and playPauseState with exoPlayer.playWhenReady, for example after the host
     * changes playback itself. A paused player shows the play icon.
     */
    fun refreshPlayPause() {
        ivPlayPause.setImageDrawable(
            if (movieWithAdActivity.exoPlayer.playWhenReady) {
                playPauseState = PLAYING
                drawablePauseButton
            } else {
                playPauseState = PAUSED
                drawablePlayButton
            }
        )
    }

    // clControlNavi 보여주고 일정 시간 후에 사라짐(animate) 처리를 위한 타이머
    fun setDownAniCompleteTop(paramCancelOnly: Boolean) {
        // Cancelling first makes each call restart the full waitTime countdown. With
        // paramCancelOnly true, the bar stays until another call restarts the timer.
        countDownAniCompleteTop.cancel()
        if (!paramCancelOnly) countDownAniCompleteTop.start()
    }

    // clControl 보여주고 일정 시간 후에 사라짐(animate) 처리를 위한 타이머
    fun setDownAniCompleteBottom(paramCancelOnly: Boolean) {
        // Same restart-or-cancel rule for clControl. ScreenLocker cancels it during an unlock hold
        // so the bar stays up.
        countDownAniCompleteBottom.cancel()
        if (!paramCancelOnly) countDownAniCompleteBottom.start()
    }

    // 플레이 시작시 runnableRefreshPlayTimes Runnable 을 start 하기 위함
    fun startAutoRefreshPlayTime() {
        // Clears a leftover drag flag and fills max and progress from the player. It then replaces
        // any queued post of the loop with one immediate run.
        movingSeekBar = false
        refreshPlayTimes(true)
        handler.removeCallbacks(runnableRefreshPlayTimes)
        handler.post(runnableRefreshPlayTimes)
    }

    fun refreshPlayTimes(setSeekBarPosition: Boolean) {
        // Player times in ms are cut to whole seconds, so 83500 ms becomes 83 and is shown as
        // 01:23. The seek bar and progress bar both count in seconds.
        var playTime = (movieWithAdActivity.exoPlayer.currentPosition / 1000).toInt()
        var totalPlayTime = (movieWithAdActivity.exoPlayer.duration / 1000).toInt()

        if (setSeekBarPosition) {
            // 밑에서 totalPlayTime 값이 사용되기 때문에 totalPlayTime 값을 set 해주는 게 선행 처리 되어야한다.
            seekBarPlayPos.max = totalPlayTime
            // SeekBar clamps progress to its current max, so with an old max of 0 a progress of 83
            // would be stored as 0.
            seekBarPlayPos.progress = playTime

            pbPlayPos.setMax(totalPlayTime)
            pbPlayPos.setProgress(playTime)
        }

        // During a drag, the label follows the thumb instead of the player.
        if (movingSeekBar) {
            playTime = seekBarPlayPos.progress
        }

        // Minutes are not capped at 59, so a 65-minute clip (3900 s) shows 65:00.
        tvCurrentPlayTime.text = String.format("%02d:%02d", playTime / 60, playTime % 60)
        tvTotalPlayTime.text = String.format("%02d:%02d", totalPlayTime / 60, totalPlayTime % 60)
    }

    /**
     * bFlag true means previous, false means next. Each tap cancels the pending timer and starts a
     * new 500 ms one, so taps at 0 and 300 ms send one request at about 800 ms.
     */
    private fun setPrevNextControl(bFlag: Boolean) {
        if (countDownPrevNextControl != null) {
            countDownPrevNextControl!!.cancel()
        }

        countDownPrevNextControl = object : CountDownTimer(500, 500) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                handler.post(object : Runnable {
                    override fun run() {
                        // requestPrev/requestNext report whether a move happened. The bottom
                        // auto-hide restarts unless a translation dialog is still open and the
                        // move failed. A successful move also closes the dialogs, and the top
                        // timer always restarts.
                        val success = if (bFlag) movieWithAdActivity.requestPrev() else movieWithAdActivity.requestNext()

                        if (viewTranslationOrPlayDialog == null || success) {
                            setDownAniCompleteBottom(false)
                        }

                        if (success) {
                            hideAboutTranslationDialogs()
                        }

                        setDownAniCompleteTop(false)
                    }
                })
            }
        }
        countDownPrevNextControl!!.start()
    }

    // 재생 중이면 1 초마다 재생 시간을 갱신한다.
    private inner class RunnableRefreshPlayTimes : Runnable {
        /**
         * Each pass refreshes only in the Play load state and not during a drag. It then queues
         * PlayTimesRepostRunnable, which schedules the next pass 1000 ms later.
         */
        override fun run() {
            // The loop ends once the activity is finishing or destroyed; otherwise it reposts
            // every 1000 ms even when nothing is refreshed.
            if (!movieWithAdActivity.isFinishing() && !movieWithAdActivity.isDestroyed) {
                if (movieWithAdActivity.loadState.name ==
                    MovieWithAdActivity.LoadState.Play.name && !movingSeekBar
                ) {
                    refreshPlayTimes(true)
                }
                handler.post(PlayTimesRepostRunnable())
            }
        }

        /**
         * Reschedules the outer runnable 1000 ms after a pass has run.
         */
        private inner class PlayTimesRepostRunnable : Runnable {
            override fun run() {
                handler.postDelayed(this@RunnableRefreshPlayTimes, 1000)
            }

        }
    }

    /**
     * Inner class, so it can call unlockScreen and the outer auto-hide timers.
     */
    private inner class ScreenLocker(val activity: Activity) {
        private val lockedControl: ConstraintLayout
        private val unlockIcon: ImageView
        private val unlockCountLayout: ConstraintLayout
        private val unlockCount: ImageView
        /**
         * Runs 3000 ms with 500 ms ticks. Releasing the icon early cancels it, so unlocking needs
         * an unbroken hold.
         */
        val lockCountDownTimer: CountDownTimer
        private var isUnlocked = false

        init {
            lockedControl = activity.findViewById(R.id.cl_control_locked)
            unlockIcon = lockedControl.findViewById(R.id.btn_player_unlock)
            unlockCountLayout = lockedControl.findViewById(R.id.cl_control_unlocked_count)
            unlockCount = lockedControl.findViewById(R.id.unlock_count)

            initButtonTouchListeners()

            lockCountDownTimer = object : CountDownTimer(3000, 500) {
                override fun onTick(millisUntilFinished: Long) {
                    // Whole seconds left pick the image: 1500 ms gives 1 and _02, 500 ms gives 0
                    // and _01. The else branch shows _03 for 2 or any higher value, such as at
                    // 2500 ms.
                    val count = millisUntilFinished.toInt() / 1000
                    val drawableResourceId = when(count) {
                        0 -> R.drawable.player_hold_second_01
                        1 -> R.drawable.player_hold_second_02
                        else -> R.drawable.player_hold_second_03
                    }
                    unlockCount.setImageResource(drawableResourceId)
                }

                // Completing the hold logs "unlock" and restores the unlocked controls.
                override fun onFinish() {
                    AnalyticsTracker.getInstance().logPlayerControlbarTap("unlock")
                    unlockScreen()
                    isUnlocked = true
                }
            }
        }

        private fun initButtonTouchListeners() {
            unlockIcon.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        // Pressing cancels the bottom auto-hide without restarting it, so the bar
                        // stays while the count runs. It then shows the count image and starts the
                        // 3-second timer.
                        MotionEvent.ACTION_DOWN -> {
                            unlockIcon.setImageResource(R.drawable.btn_player_unlock_press)

                            setDownAniCompleteBottom(true)

                            unlockCountLayout.visibility = View.VISIBLE

                            lockCountDownTimer.start()
                        }
                        // Releasing, before or after the unlock, restores the icon, restarts both
                        // auto-hide timers, hides and resets the count, and cancels the timer.
                        // Cancelling after onFinish has no effect.
                        MotionEvent.ACTION_UP -> {
                            unlockIcon.setImageResource(R.drawable.btn_player_unlock)

                            setDownAniCompleteBottom(false)
                            setDownAniCompleteTop(false)

                            unlockCountLayout.visibility = View.INVISIBLE
                            unlockCount.setImageResource(R.drawable.player_hold_second_03)

                            lockCountDownTimer.cancel()
                        }
                    }

                    // Returning true keeps ACTION_UP coming to this listener.
                    return true;
                }
            })
        }

        fun show() {
            lockedControl.visibility = View.VISIBLE
        }

        fun hide() {
            lockedControl.visibility = View.GONE
        }
    }

    companion object {
        /**
         * One Handler shared by all instances. The no-argument constructor binds it to the looper
         * of the thread that first initializes the companion; timer callbacks, the refresh loop
         * and the dialog auto-play all post through it.
         */
        private var handler = Handler()
        private const val PLAYING = 0 // playPauseState 값으로 사용됨
        private const val PAUSED = 1 // playPauseState 값으로 사용됨
    }
}
