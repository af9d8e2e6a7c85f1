/*
 * Sends a JSON object to a URL as an HTTP POST and returns the response body as one string. The
 * JSON text is URL-encoded as UTF-8 and used as the request entity. For a 200 response, the body
 * is read line by line and joined. A non-200 status returns "error connect", and protocol or I/O
 * failures return "exception", so callers check for these marker strings rather than catching
 * exceptions.
 */
package http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HttpToServer {
    
    URL url;
    HttpURLConnection uRLConnection;
    
    public String doPost(String url, JSONObject json) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-Type","application/x-www-form-urlencoded");
        try {
            // Percent-encoding turns the JSON text into escaped form; for example, {"a":1} is sent
            // as %7B%22a%22%3A1%7D.
            String jsonString = URLEncoder.encode(json.toString(), "UTF-8");
            StringEntity se = new StringEntity(jsonString);
            se.setContentType("application/json");
            httpPost.setEntity(se);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        
        HttpClient hc = new DefaultHttpClient();
        String result = "";
        try {
            HttpResponse ht = hc.execute(httpPost);
            System.out.println("服务器连接协议号:"+ht.getStatusLine().getStatusCode());
            if (ht.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity het = ht.getEntity();
                InputStream is = het.getContent();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(is));
                
                
                String strTem = "";
                // readLine strips line terminators, so a multi-line body comes back joined into a
                // single line.
                while((strTem = br.readLine())!=null){
                    result += strTem;
                }
                is.close();
                br.close();
                System.out.println("========="+result);
            } else {
                result = "error connect";
            }
        } catch (ClientProtocolException e) {
            result = "exception";
            e.printStackTrace();
        } catch (IOException e) {
            result = "exception";
            e.printStackTrace();
        } finally {
            // Running this in finally releases the client's connections on every path, including
            // after an exception.
            hc.getConnectionManager().shutdown();
        }
        return result ; //返回访问网络后的字符串数据・・・・・・
        
    }
    
    
}
