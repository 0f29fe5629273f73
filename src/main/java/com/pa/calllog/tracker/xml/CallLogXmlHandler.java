package com.pa.calllog.tracker.xml;

import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.sync.CallLogBackup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML SAX handler for reading backed up call logs
 *
 */
public class CallLogXmlHandler extends DefaultHandler {

    /**
     * Entry being filled. Field end tags write into it, so they must sit inside an entry element.
     */
    private CallLogRecord currentEntry;

    private List<CallLogRecord> entries;

    /**
     * Text of the current field element. It is reset at each field start tag, so it holds only
     * that field's characters.
     */
    private StringBuilder text = new StringBuilder();

    /**
     * Start parsing
     * @throws SAXException
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * Start element
     * @param uri Element URI
     * @param localName Element name
     * @param qName Qualified name
     * @param attributes Element attributes
     * @throws SAXException
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Initialise call list
        if (localName.equals(CallLogBackup.documentTag)) {
            entries = new ArrayList<CallLogRecord>();
        }
        // Initialise call entry
        else if (localName.equals(CallLogBackup.entryTag)) {
            currentEntry = new CallLogRecord();
            // The id comes from an attribute on the entry tag, while every other field is element
            // text. A missing or non-numeric id throws NumberFormatException and stops the parse.
            currentEntry.setId(Long.parseLong(attributes.getValue(CallLogBackup.attributeNames[0])));
        }
        else {
            text = new StringBuilder();
        }
    }

    /**
     * Gather element text
     * @param ch Characters found
     * @param start Start
     * @param length Length
     * @throws SAXException
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may deliver one element's text in several chunks, so chunks are appended rather than
        // assigned.
        text.append(ch, start, length);
    }

    /**
     * Elements actions switch
     * @param uri URI
     * @param localName Tag name
     * @param qName Qualified name
     * @throws SAXException
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Add call entry
        if (localName.equals(CallLogBackup.entryTag)) {
            // Added at the entry's end tag, after all of its field elements have been applied.
            entries.add(currentEntry);
        }
        else if (localName.equals(CallLogBackup.attributeNames[1])) {
            currentEntry.setName(text.toString());
        }
        else if (localName.equals(CallLogBackup.attributeNames[2])) {
            currentEntry.setNumberLabel(text.toString());
        }
        else if (localName.equals(CallLogBackup.attributeNames[3])) {
            currentEntry.setNumberType(text.toString());
        }
        else if (localName.equals(CallLogBackup.attributeNames[4])) {
            // Date text is epoch milliseconds.
            currentEntry.setDate(new Date(Long.parseLong(text.toString())));
        }
        else if (localName.equals(CallLogBackup.attributeNames[5])) {
            currentEntry.setDuration(Long.parseLong(text.toString()));
        }
        else if (localName.equals(CallLogBackup.attributeNames[6])) {
            // Any text other than "true", ignoring case, reads as false.
            currentEntry.setNew(Boolean.parseBoolean(text.toString()));
        }
        else if (localName.equals(CallLogBackup.attributeNames[7])) {
            currentEntry.setNumber(text.toString());
        }
        else if (localName.equals(CallLogBackup.attributeNames[8])) {
            currentEntry.setType(Integer.parseInt(text.toString()));
        }
    }

    /**
     * End of XML
     * @throws SAXException
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    /**
     * Retrieve the list of call log entries
     * @return List of entries
     */
    public List<CallLogRecord> getEntries() {
        return entries;
    }
}
