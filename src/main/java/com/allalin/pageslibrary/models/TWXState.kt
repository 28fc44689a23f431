/*
 * Models a state as a media holder whose content size is its own laid-out size at a given scale,
 * and whose URL is the value stored by setFile. Construction gives it empty button, movie, sound
 * and webviewer lists, then adds background views sized to its own width and height. Its number
 * and elevation are fixed at 0, and isValid is always true.
 */
package com.allalin.pageslibrary.models

import java.util.ArrayList

class TWXState : TWXMediaHolder {

    private var file = ""
    var name = ""
    var full = ""
    var scale = 0.0

    override val number: Int
        get() = 0

    override val url: String
        get() = file

    override val buttons: ArrayList<TWXButton>
        get() = super.buttons

    override var webviewers: ArrayList<TWXWebviewer>
        get() = super.webviewers
        set(webviewers) {super.webviewers = webviewers}

    override var movies: ArrayList<TWXMovie>
        get() = super.movies
        set(movies) {super.movies = movies}

    override var sounds: ArrayList<TWXSound>
        get() = super.sounds
        set(sounds) {super.sounds = sounds}


    val isValid: Boolean
        get() = true

    /**
     * keepOnScreen is passed as false, and the four media lists are assigned before
     * addBackgroundViews runs, so that call sees empty lists.
     */
    constructor(id: String, top: Double, bottom: Double, left: Double, right: Double) : super(id, top, bottom, left, right, false) {
        addButtons(ArrayList())
        movies = ArrayList()
        sounds = ArrayList()
        webviewers = ArrayList()

        addBackgroundViews(width, height, true, true, true)
    }

    fun setFile(file: String?) {
        // A null argument throws NullPointerException here, and the previously stored file stays
        // in place.
        this.file = file!!
    }

    override fun addButtons(buttons: ArrayList<TWXButton>?) {
        super.addButtons(buttons)
    }

    override fun getContentH(scale: Double): Int {
        return getHeight(scale)
    }

    override fun getContentW(scale: Double): Int {
        return getWidth(scale)
    }

    override fun getElevation(parent: TWXMediaHolder?): Int {
        return 0
    }

}
