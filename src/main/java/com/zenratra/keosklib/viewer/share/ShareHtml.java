/*
 * Builds the HTML body of a share email for a magazine article as a single string. The page is a
 * centered table of at most 640 pixels with inline styles, and styles keyed by cell id repeat the
 * fonts and colors. A logo header is added only when AppConfig reports isInKeosk. The cover image
 * and the read button both link to recommendUrl. Null article title and description become empty
 * text; other null arguments are concatenated by Java as the text "null".
 */
package com.zenratra.keosklib.viewer.share;

import com.zenratra.keosklib.util.AppConfig;

public class ShareHtml {


    /**
     * Arguments are inserted into the HTML as given.
     */
    public static String getShareHtml(String recommendUrl, String magTitle, String articleTitle, String articleDescription, String coverUrl, String smallCoverUrl, String magazineLargeCoverUrl) {
        String header = "";
        // Outside the kiosk app the header cell is left out, so the top row holds only the small
        // cover.
        if (!AppConfig.getInstance().isInKeosk()) {
            header = "";
        } else {
            header = "<td id='obj65888' style='color:#454545;font-family:Verdana, Geneva, sans-serif;'>" +
                    "<a href='http://www.publisher.example'>" +
                    "<img src='http://www.kiosk-app.example/static/img/logo_html_mail.jpg' height='81' border='0' alt='Wenn dieses Bild nicht angezeigt wird, bitte im Mailprogramm den Button/Link zum Nachladen der Bilder anklicken.' style='display:block'>" +
                    "</a></td> ";
        }
        String imgHtml = "";

        // Falls back to the magazine's large cover when there is no article cover; the image is
        // stretched to full width and wrapped in the recommend link.
        if (coverUrl != null) {
            imgHtml +=  "<a href='" +recommendUrl + "'><img src='" + coverUrl + "' alt='' style='width: 100%;'></a>";
        } else {
            imgHtml +=  "<a href='" +recommendUrl + "'><img src='" + magazineLargeCoverUrl + "' alt='' style='width: 100%;'></a>";
        }
        // Built with string concatenation, in this order: header row, magazine title, article
        // title, linked cover, description, then the read button.
        String html =         "<html>" +
                "<head>" +
                "<title>E-Mail: Was Sie noch wissen sollten!</title>" +
                "<meta http-equiv='X-UA-Compatible' content='IE=8;FF=3;OtherUA=4'>" +
                "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
                "<meta charset='UTF-8'>" +
                "<style>" +
                "#obj65887 a:link, #obj65887 a:active, #obj65887 a:visited {color:#008fc4;}" +
                "#obj65887 td {font-family:Verdana, Geneva, sans-serif;color:#454545;}" +
                "#obj65907 td {color:#ffffff;font-family:Verdana, Geneva, sans-serif;font-weight:normal;}" +
                "#obj65908 td {color:#ffffff;font-family:Verdana, Geneva, sans-serif;}" +
                "#obj65911 td {line-height:1.4;font-family:Verdana, Geneva, sans-serif;}" +
                "body,div,p{margin:0px;padding:0px;}" +
                "</style>" +
                "</head>" +
                "<body bgcolor='#333333' style='margin:0'>" +
                "<div style='max-width: 640px;width: 100%;margin:auto;'>" +
                "<table width='100%' cellpadding='0' cellspacing='0' id='obj65887' style='font-family:Verdana, Geneva, sans-serif;color:#454545;background-color:#333333;border-collapse: collapse;border-spacing: 0;text-align: left;' >" +
                "<tr>" +
                "<td id='obj65905' style='color:#454545;font-family:Verdana, Geneva, sans-serif;'>" +
                "<table width='100%' cellpadding='0' cellspacing='0' style='border-collapse: collapse;border-spacing: 0;'>" +
                "<tr>" +
                header +
                "<td id='obj65906' style='color:#454545;font-family:Verdana, Geneva, sans-serif;text-align: right'>" +
                "<img src='" + smallCoverUrl + "'>" + "" + "" + "</table>" +
                "" + "" + "" +
                "<td id='obj65907' style='background-color:#444444;color:#ffffff;font-family:Verdana, Geneva, sans-serif;font-weight:normal;padding:0;'>" +
                "<p style='padding:15px;font-size:20px;'> " + magTitle + "" + "" + "" + "" +
                "<td id='obj65908' style='background-color:#555555;color:#ffffff;font-family:Verdana, Geneva, sans-serif;'>" +
                "<p style='padding:15px;font-size:20px;'> " + (articleTitle == null ? "" : articleTitle) + "" + "" + "" + "" +
                "<td id='obj65910' style='color:#454545;font-family:Verdana, Geneva, sans-serif;'>" +
                imgHtml +
                "" + "" + "" +
                "<td id='obj65911' style='background-color:#eeeeee;line-height:1.4;font-family:Verdana, Geneva, sans-serif;font-size:15px;color:#454545;'>    " +
                "<p style='margin:15px;'> " + (articleDescription == null ? "" : articleDescription) + "" + "" + "" + "" +
                "<td id='obj65912' style='background-color:#eeeeee;color:#454545;font-family:Verdana, Geneva, sans-serif;'>" +
                "<div style='text-align: right;'>" +
                "<a href='" + recommendUrl + "'><img alt='' src='http://media.mailer.example/customers/demo/mm_media/button_read(2).png' style='width: 120px; height: 42px;'></div>" +
                "" + "" +
                "" +
                "<td id='obj65913' style='color:#454545;font-family:Verdana, Geneva, sans-serif;'>" +
                "" + "" +
                "</table>" +
                "</div>" +
                "</body>" +
                "</html> ";

        return html;
    }
}
