/*
 * Plain holder for a registration reply's error and result text.
 */
package com.allalin.articlelibrary.data.retrofit.model

class RegisterModel {

    var error: String = ""

    var result: String = ""
}
