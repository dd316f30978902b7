/*
 * Implements IWebMeter by posting JSON over HTTP to one configurable URL per operation and
 * returning the reply parsed as a JSON array. Each operation reads its URL field at call time and
 * passes it, with the caller's data, to one of two send overloads: syncFile passes a JSONObject,
 * and every other operation passes a JSONArray. Both overloads build a fresh client, post UTF-8
 * JSON, accept only status 200 and raise every failure as an unchecked RuntimeException. The URLs
 * must therefore be set through the setters before the matching operation runs.
 */
package com.telvalia.webmeter;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rest风格的物联网表接口
 */
public class RestWebMeter implements IWebMeter
{
    /**
     * Each operation reads its URL field directly on every call, so a change made through a setter
     * applies from the next call; no value is checked or defaulted here.
     */
    private String customerStateChangeUrl;

    private String syncFileUrl;

    private String valveControlUrl;

    private String LadderAmountUrl;

    private String chargesMeterUrl;

    private String priceChangeUrl;

    private String createAreaUrl;

    public String valveStateUrl;

    public String getCustomerStateChangeUrl()
    {
        return customerStateChangeUrl;
    }

    public void setCustomerStateChangeUrl(String customerStateChangeUrl)
    {
        this.customerStateChangeUrl = customerStateChangeUrl;
    }

    public String getSyncFileUrl()
    {
        return syncFileUrl;
    }

    public void setSyncFileUrl(String syncFileUrl)
    {
        this.syncFileUrl = syncFileUrl;
    }

    public String getValveControlUrl()
    {
        return valveControlUrl;
    }

    public void setValveControlUrl(String valveControlUrl)
    {
        this.valveControlUrl = valveControlUrl;
    }

    public String getLadderAmountUrl()
    {
        return LadderAmountUrl;
    }

    public void setLadderAmountUrl(String LadderAmountUrl)
    {
        this.LadderAmountUrl = LadderAmountUrl;
    }

    public String getChargesMeterUrl()
    {
        return chargesMeterUrl;
    }

    public void setChargesMeterUrl(String chargesMeterUrl)
    {
        this.chargesMeterUrl = chargesMeterUrl;
    }

    public String getPriceChangeUrl()
    {
        return priceChangeUrl;
    }

    public void setPriceChangeUrl(String priceChangeUrl)
    {
        this.priceChangeUrl = priceChangeUrl;
    }

    public String getCreateAreaUrl()
    {
        return createAreaUrl;
    }

    public void setCreateAreaUrl(String createAreaUrl)
    {
        this.createAreaUrl = createAreaUrl;
    }

    public String getValveStateUrl()
    {
        return valveStateUrl;
    }

    public void setValveStateUrl(String valveStateUrl)
    {
        this.valveStateUrl = valveStateUrl;
    }

    // 阶梯信息
    @Override
    public JSONArray LadderAmount(JSONArray users)
    {
        return send(LadderAmountUrl, users);
    }

    // 客户转换状态上传
    @Override
    public JSONArray customerStateChange(JSONArray users)
    {
        return send(customerStateChangeUrl, users);
    }

    // 档案同步上传
    @Override
    public JSONArray syncFile(JSONObject jsonObject)
    {
        // This is the only operation that takes a JSONObject, so it uses the object overload of
        // send; the request body is that object, but the reply is still parsed as an array.
        return send(syncFileUrl, jsonObject);
    }

    // 阀控下载
    @Override
    public JSONArray valveControl(JSONArray users)
    {
        return send(valveControlUrl, users);
    }

    //物联网系统充值数据下载
    @Override
    public JSONArray chargesMeter(JSONArray users)
    {
        return send(chargesMeterUrl, users);
    }

    //物联网系统阶梯数据下载
    @Override
    public JSONArray priceChange(JSONArray users)
    {
        return send(priceChangeUrl, users);
    }

    //创建小区
    @Override
    public JSONArray createArea(JSONArray users)
    {
        return send(createAreaUrl, users);
    }

    //阀门状态上传
    @Override
    public JSONArray valveState(JSONArray users)
    {
        return send(valveStateUrl, users);
    }


    /**
     * Posts data as a JSON array body and returns the reply body parsed as a JSONArray.
     */
    private JSONArray send(String url, JSONArray data)
    {
        // A new client is built on every call, so no connection or cookie state carries over
        // between calls; it is shut down when the call ends, whatever the reply.
        HttpClient httpClient = new DefaultHttpClient();
        try
        {
            HttpPost postMethod = new HttpPost(url);
            // The body is encoded as UTF-8 and the header declares the same charset, so non-ASCII
            // text arrives intact.
            StringEntity se = new StringEntity(data.toString(), "UTF-8");
            postMethod.setEntity(se);
            postMethod.setHeader("Content-type", "application/json;charset=UTF-8");
            HttpResponse response = httpClient.execute(postMethod);
            int code = response.getStatusLine().getStatusCode();
            // Any status other than 200 fails, including other success codes: a 204 reply throws
            // with a message ending in 204, and its body is never read.
            if (code != 200)
            {
                throw new RuntimeException("send error code: " + code);
            }
            String actual = EntityUtils.toString(response.getEntity(), "UTF-8");
            // The reply must be JSON array text; an object reply fails to parse and reaches the
            // caller as a RuntimeException, either directly or wrapped by the catch below.
            return new JSONArray(actual);
        } catch (RuntimeException e)
        {
            // Rethrown as it is, so the status error above keeps its own message instead of being
            // wrapped a second time.
            throw e;
        } catch (Exception e)
        {
            // Checked exceptions, such as an I/O failure in execute, are wrapped so that callers
            // handle a single unchecked type.
            throw new RuntimeException(e);
        } finally
        {
            // This runs after the reply body has been fully read into a string, so shutting down
            // here cannot cut off the returned data.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Follows the same steps and failure rules as the array overload, but the body is the
     * serialised JSONObject; syncFile is its only caller.
     */
    private JSONArray send(String url, JSONObject data)
    {
        HttpClient httpClient = new DefaultHttpClient();
        try
        {
            HttpPost postMethod = new HttpPost(url);
            StringEntity se = new StringEntity(data.toString(), "UTF-8");
            postMethod.setEntity(se);
            postMethod.setHeader("Content-type", "application/json;charset=UTF-8");
            HttpResponse response = httpClient.execute(postMethod);
            int code = response.getStatusLine().getStatusCode();
            if (code != 200)
            {
                throw new RuntimeException("send error code: " + code);
            }
            String actual = EntityUtils.toString(response.getEntity(), "UTF-8");
            return new JSONArray(actual);
        } catch (RuntimeException e)
        {
            throw e;
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        } finally
        {
            httpClient.getConnectionManager().shutdown();
        }
    }

}
