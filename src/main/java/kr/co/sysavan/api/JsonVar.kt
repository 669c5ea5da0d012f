/*
 * Wraps one JSON value (an object, an array, or a plain string, number or boolean) together with
 * its JSON text. Text-based factories parse it once in the constructor, while object and array
 * factories keep the instance and take its toString() as the text. Callers branch on getObjType,
 * isArray or isObject, then use the matching getter.
 */
package kr.co.sysavan.api

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Json Object, Array, Value(String, Number) 를 모두 담을 수 있고, 그 모두를 String으로 보유한다.
 */
class JsonVar {

    enum class ObjType {
        JsonObject, JsonArray, Value
    }

    private var value: Any?
    private var jsonString: String = ""

    companion object {
        private const val TAG = "sssapi"

        // 이 객체가 들어간 텍스트를 파싱한 결과 : 오류시 null
        @JvmStatic
        private fun convertToObject(jsonString: String): Any? {
            // Wrapping the text as the value of key "k" lets JSONObject parse any JSON value, not
            // only objects: "42" yields 42 and "\"a\"" yields a. Text that fails to parse gives
            // null, so getObjType reports Value and getValueObject throws.
            return try { JSONObject("{ \"k\" : ${jsonString}}").get("k") }
            catch (e: JSONException) {
                Log.e(TAG, "", e)
                return null
            }
        }

        @JvmStatic
        fun fromNumber(v: Number): JsonVar? {
            return try {
                // numberToString throws for NaN or infinite numbers, so those cases return null
                // instead of a JsonVar.
                JsonVar(JSONObject.numberToString(v))
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }

        @JvmStatic
        fun fromJsonString(jsonString: String) : JsonVar {
            return JsonVar(jsonString)
        }

        @JvmStatic
        fun fromJsonArray(jArr: JSONArray) : JsonVar {
            return JsonVar(jArr)
        }

        @JvmStatic
        fun fromJsonObject(jObj: JSONObject) : JsonVar {
            return JsonVar(jObj)
        }

        @JvmStatic
        fun fromBoolean(v: Boolean) : JsonVar {
            return JsonVar(if (v) "true" else "false")
        }

        @JvmStatic
        fun fromString(v: String) : JsonVar {
            // quote adds the surrounding quotes and escapes, so parsing it gives back v exactly.
            return JsonVar(JSONObject.quote(v))
        }
    }

    private constructor(jString: String) {
        jsonString = jString
        value = convertToObject(jString)
    }
    private constructor(jArr: JSONArray) {
        jsonString = jArr.toString()
        // The same array instance is kept, so later changes to it show in value but not in the
        // text captured above.
        value = jArr
    }
    private constructor(jObj: JSONObject) {
        jsonString = jObj.toString()
        value = jObj
    }

    fun getObjType(): ObjType {
        return when(value) {
            is JSONObject -> {
                ObjType.JsonObject
            }
            is JSONArray -> {
                ObjType.JsonArray
            }
            else -> {
                ObjType.Value
            }
        }
    }

    fun isArray() : Boolean {
        return value is JSONArray
    }
    fun isObject() : Boolean {
        return value is JSONObject
    }

    fun getJSONObject() : JSONObject {
        return value as JSONObject
    }

    fun getJSONArray() : JSONArray {
        return value as JSONArray
    }

    fun getValueObject() : Any {
        return value!!
    }

    fun getJsonString() : String {
        return jsonString
    }
    override fun toString(): String {
        return jsonString
    }
}
