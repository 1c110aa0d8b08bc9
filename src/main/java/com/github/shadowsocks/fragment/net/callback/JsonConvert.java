/*
 * Converts an OkHttp response into T with Gson via GsonConvertUtil, dispatching on the target
 * type: parameterized types go to parseParameterizedType, classes to parseClass, and anything else
 * to parseType. Envelope types are unwrapped either into success or into an IllegalStateException
 * whose message is "code@message". MiFiResult succeeds on code 0, and NetResult and SimpleResult
 * succeed on errcode "0". convertResponse funnels every failure into that format, so
 * JsonCallback.onError can read the code before the "@".
 */
package com.github.shadowsocks.fragment.net.callback;

import android.text.TextUtils;

import com.lzy.okgo.convert.Converter;

import com.github.shadowsocks.fragment.net.NetResult;
import com.github.shadowsocks.fragment.net.SimpleResult;
import com.github.shadowsocks.fragment.net.mifi.MiFiResult;
import com.github.shadowsocks.utils.GsonConvertUtil;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ================================================
 * 解析数据的基类,继承于该类的所有子类，均由Gson解析
 * 只解析返回标识结果code为OK的数据
 */
public class JsonConvert<T> implements Converter<T> {

    private Type type;
    private Class<T> clazz;

    public JsonConvert() {
    }

    public JsonConvert(Type type) {
        this.type = type;
    }

    public JsonConvert(Class<T> clazz) {
        this.clazz = clazz;
    }


    /**
     * With neither type nor clazz set, this needs a subclass whose direct superclass carries the
     * type argument; otherwise the cast fails and surfaces as the generic network error below.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T convertResponse(Response response) throws Throwable {
        try {
            if (type == null) {
                if (clazz != null) return parseClass(response, clazz);
                Type genType = getClass().getGenericSuperclass();
                type = ((ParameterizedType) genType).getActualTypeArguments()[0];
            }
            if (type instanceof ParameterizedType)
                return parseParameterizedType(response, (ParameterizedType) type);
            else if (type instanceof Class) return parseClass(response, (Class<?>) type);
            else return parseType(response, type);
        } catch (Exception e) {
            // Envelope errors such as "1004@Unauthorized" pass through unchanged. Any other
            // exception, for example an IOException or malformed JSON, becomes "40013@network
            // error".
            if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("@")) throw e;
            throw new IllegalStateException("40013@network error");
        }
    }

    private T parseParameterizedType(Response response, ParameterizedType type) throws Exception {
        if (type == null) throw new IllegalStateException("40011@no type");
        // HTTP 401 is rejected before the body is read, with the same message that a MiFiResult
        // code of 401 produces.
        if (response.code() == 401) throw new IllegalStateException("1004@Unauthorized");
        ResponseBody body = response.body();
        if (body == null) throw new IllegalStateException("40012@no response");
        JsonReader jsonReader = new JsonReader(body.charStream());
        Type rawType = type.getRawType();
        // Only the first type argument is inspected, for example Void for NetResult<Void>.
        Type typeArgument = type.getActualTypeArguments()[0];
        if (rawType == MiFiResult.class) {
            MiFiResult miFiResult = GsonConvertUtil.fromJson(jsonReader, type);
            response.close();
            if (miFiResult.code == 0) {
                return (T) miFiResult;
            } else if (miFiResult.code == 401) {
                throw new IllegalStateException("1004@Unauthorized");
            } else {
                throw new IllegalStateException(miFiResult.code + "@" + miFiResult.message);
            }
        } else if (rawType == NetResult.class) {
            NetResult result;
            // NetResult<Void> carries no data, so the body is read as a SimpleResult and rewrapped
            // with data left null.
            if (typeArgument == Void.class) {
                SimpleResult simpleResult = GsonConvertUtil.fromJson(jsonReader, SimpleResult.class);
                response.close();
                result = simpleResult.toResult();
            } else {
                result = GsonConvertUtil.fromJson(jsonReader, type);
                response.close();
            }
            // A body such as {"errcode":"7","msg":"bad"} is thrown as "7@bad".
            if (result.errcode.equals("0")) {
                return (T) result;
            } else {
                throw new IllegalStateException(result.errcode + "@" + result.msg);
            }
        } else {
            // Other parameterized types, such as List<User>, are parsed as-is with no envelope
            // check.
            T data = GsonConvertUtil.fromJson(jsonReader, type);
            response.close();
            return data;
        }
    }

    /**
     * Returns null when the class or the body is null. String, JSONObject and JSONArray read the
     * whole body text instead of going through Gson. Unlike parseParameterizedType, no HTTP 401
     * check is made here.
     */
    private T parseClass(Response response, Class<?> rawType) throws Exception {
        if (rawType == null) return null;
        ResponseBody body = response.body();
        if (body == null) return null;
        JsonReader jsonReader = new JsonReader(body.charStream());
        if (rawType == String.class) {
            //noinspection unchecked
            return (T) body.string();
        } else if (rawType == JSONObject.class) {
            return (T) new JSONObject(body.string());
        } else if (rawType == JSONArray.class) {
            return (T) new JSONArray(body.string());
        }
        T t = (T) GsonConvertUtil.fromJson(jsonReader, rawType);
        response.close();
        // A SimpleResult envelope, like NetResult, counts as success only with errcode "0".
        if (t instanceof SimpleResult && !"0".equals(((SimpleResult) t).errcode)) {
            throw new IllegalStateException(((SimpleResult) t).errcode + "@" + ((SimpleResult) t).msg);
        }
        return t;
    }

    /**
     * Handles types that are neither classes nor parameterized, such as type variables or
     * wildcards, with a plain Gson parse and no envelope check. Returns null for a null body.
     */
    private T parseType(Response response, Type type) throws Exception {
        if (type == null) return null;
        ResponseBody body = response.body();
        if (body == null) return null;
        JsonReader jsonReader = new JsonReader(body.charStream());
        T t = GsonConvertUtil.fromJson(jsonReader, type);
        response.close();
        return t;
    }

}
