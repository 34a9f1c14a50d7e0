/*
 * Shows a raw XML resource, chosen by the "raw" extra, as a vertical column of styled text views,
 * with an optional "title" extra for the header; without "raw" the activity finishes. loadInfo
 * reads the resource into a string, parses it with a DOM parser and walks its elements in document
 * order. It adds one view per LargeHeader, Header or Paragraph element through the three create
 * methods.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.ui.HeaderController;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InfoActivity extends Activity {

    private LinearLayout termsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_view);
        HeaderController header = (HeaderController) findViewById(R.id.terms_header);

        termsContainer = (LinearLayout) findViewById(R.id.terms_container);
        Bundle extra = getIntent().getExtras();

        if (extra != null && extra.containsKey("raw")) {
            loadInfo(extra.getInt("raw"));

            if (extra.containsKey("title")) {
                header.setTitle(extra.getString("title"));
            }
        } else {
            // Without a resource there is nothing to show, so the screen closes and the title is
            // never set.
            finish();
        }
    }

    private void loadInfo(int rawRes) {

        // This default text is not XML, so if reading fails the parser rejects it too and doc
        // stays null.
        String xml = "Error: can't show help.";
        try (InputStream in_s = getResources().openRawResource(rawRes)) {
            // available() sizes the buffer and a single read fills it; new String decodes the
            // bytes with the default charset.
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            xml = new String(b);
        } catch (Exception e) {
        }

        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));

            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            Log.w("XML", "XML parse error: " + e.getMessage());
        } catch (SAXException e) {
            Log.w("XML", "Wrong XML file structure: " + e.getMessage());
        } catch (IOException e) {
            Log.w("XML", "I/O exeption: " + e.getMessage());
        }
        // A resource that can't be read or parsed leaves the screen empty.
        if (doc == null) {
            return;
        }

        // "*" matches every element below the root at any depth, in document order. Names other
        // than LargeHeader, Header and Paragraph are skipped, and the names are matched ignoring
        // case. Elements without children are skipped, the others must have text as their first
        // child.
        NodeList nodes = doc.getDocumentElement().getElementsByTagName("*");

        for (int i = 0; i < nodes.getLength(); i++) {

            // getElementsByTagName returns only elements, so the cast holds.
            Element e = (Element) nodes.item(i);
            if (e.getFirstChild() == null) {
                continue;
            }

            if ("LargeHeader".equalsIgnoreCase(e.getNodeName())) {
                termsContainer.addView(createLargeHeader(e.getFirstChild().getNodeValue()));
            } else if ("Header".equalsIgnoreCase(e.getNodeName())) {
                termsContainer.addView(createHeader(e.getFirstChild().getNodeValue()));
            } else if ("Paragraph".equalsIgnoreCase(e.getNodeName())) {
                termsContainer.addView(createpParagraph(e.getFirstChild().getNodeValue()));
            }

            // Logged for every element with children, including names that add no view.
            Log.d("TERMS", "NodeName: " + e.getNodeName());
            Log.d("TERMS", "NodeValue: " + e.getFirstChild().getNodeValue());
            Log.d("TERMS", "NodeType: " + e.getNodeType());
        }
    }

    private View createLargeHeader(String text) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels: 5 below a large header, while createHeader uses 20 above and 5
        // below to set sections apart.
        params.setMargins(0, 0, 0, 5);

        TextView header = new TextView(getBaseContext());
        header.setLayoutParams(params);
        header.setText(text);
        // Text size is in dip: 18 here, 15 for headers and paragraphs.
        header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        header.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
        header.setTextColor(getResources().getColor(R.color.redbrown));
        // Called after the font is set, so bold is added on top of the loaded typeface.
        header.setTypeface(header.getTypeface(), Typeface.BOLD);

        return header;
    }

    private View createHeader(String text) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 5);

        TextView header = new TextView(getBaseContext());
        header.setLayoutParams(params);
        header.setText(text);
        header.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
        header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        header.setTextColor(getResources().getColor(R.color.redbrown));
        header.setTypeface(header.getTypeface(), Typeface.BOLD);

        return header;
    }

    private View createpParagraph(String text) {
        // The regex matches a backslash followed by n, the two characters as written in the XML,
        // and turns them into <br> for Html.fromHtml, so a text a\nb shows as two lines. The rest
        // of the text is read as HTML too, so markup inside a paragraph is rendered.
        String s = text.replaceAll("\\\\n", "<br>");
        TextView header = new TextView(getBaseContext());
        // Line height multiplier 1.2 with no extra spacing; paragraphs set no layout params or
        // margins, unlike the headers.
        header.setLineSpacing(0, 1.2f);
        header.setTextColor(getResources().getColor(R.color.darkgrey));
        header.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        header.setText(Html.fromHtml(s));
        header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        return header;
    }
}
