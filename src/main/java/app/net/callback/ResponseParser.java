/*
 * Converts an OkHttp Response into a StatusResponse subtype, reporting failures as
 * NetworkException.
 */
package app.net.callback;

import app.net.error.NetworkException;
import app.net.model.StatusResponse;

import okhttp3.Response;

/**
 * 结果数据解析
 */
public interface ResponseParser<T extends StatusResponse>{
	T parse(Response response) throws NetworkException;
}
