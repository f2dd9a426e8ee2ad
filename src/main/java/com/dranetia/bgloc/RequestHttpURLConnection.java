package com.dranetia.bgloc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class RequestHttpURLConnection {

    public String request(String _url, String _params) {


        // HttpURLConnection 참조 변수.
        HttpURLConnection urlConn = null;


        /**
         * 2. HttpURLConnection을 통해 web의 데이터를 가져옴
         * */
        try {
            URL url = new URL(_url);
            urlConn = (HttpURLConnection) url.openConnection();

            // [2-1]. urlConn 설정.
            urlConn.setReadTimeout(10000); // 읽기 타임아웃 10초
            urlConn.setConnectTimeout(15000); // 연결 타임아웃 15초
            urlConn.setDoOutput(true); // OutputStream으로 요청 본문을 보내겠다는 의미
            urlConn.setDoInput(true); // InputStream으로 응답을 받겠다는 의미
            urlConn.setRequestMethod("POST");

            // [2-2]. parameter 전달 및 데이터 읽어오기.
            urlConn.setRequestProperty("Content-Type", "application/json");
            // HttpURLConnection rejects PATCH as a request method, so the request goes out as POST
            // and this header asks the server to treat it as PATCH.
            urlConn.setRequestProperty("X-HTTP-Method-Override", "PATCH");

            PrintWriter pw = new PrintWriter(new OutputStreamWriter(urlConn.getOutputStream()));
            pw.write(_params);
            pw.flush();
            // The body must be fully written and the stream closed before reading the response
            // code, which sends the request.
            pw.close();

            // [2-3]. 연결 요청 확인.
            // 실패 시 null을 리턴하고 메서드를 종료.
            if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, including other 2xx codes, is treated as failure and
                // yields null.
                return null;
            }

            // [2-4]. 읽어온 결과물 리턴.
            // 요청한 URL의 출력물을 BufferedReader로 받는다.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));

            // 출력물의 라인과 그 합에 대한 변수.
            String line;     // text print 라인
            String page = "";

            // 라인을 받아와 합친다.
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped, so a multi-line response comes back joined into one
                // line.
                page += line;
            }

            return page;



        } catch (MalformedURLException e) { // for URL.
            Log.e("Error", "Wrong URL");
        } catch (SocketTimeoutException e) {
            Log.e("Error", "Timeout");
        } catch (IOException e) {
            Log.e("Error", "IOException Error");
        } finally {
            // Runs on every exit path, including the successful return above.
            if (urlConn != null)
                urlConn.disconnect();
        }
        // Reached only after a caught exception, so callers get null both for errors and for
        // non-200 responses.
        return null;
    }
}
