package com.pa.calllog.tracker.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.util.Xml;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.base.AppLogger;
import com.pa.calllog.tracker.database.CallLogSearchIndex;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.util.BackupFiles;
import com.pa.calllog.tracker.util.PreferencesUtils;
import com.pa.calllog.tracker.xml.CallLogXmlHandler;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Class handles backup of Call Log app records using XML Document
 */

public class CallLogBackup {

    public static String documentTag = "CallLogDocument";
    public static String entryTag = "CallLog";

    public static String[] attributeNames = {
        CallLog.Calls._ID,
        CallLog.Calls.CACHED_NAME,
        CallLog.Calls.CACHED_NUMBER_LABEL,
        CallLog.Calls.CACHED_NUMBER_TYPE,
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION,
        CallLog.Calls.NEW,
        CallLog.Calls.NUMBER,
        CallLog.Calls.TYPE,
    };

    private CallLogStore store;
    private CHMApp app;
    public CallLogBackup( CallLogStore store,CHMApp app)
    {
        this.store = store;
        this.app = app;
    }


    /**
     * Imports call records from phone and save in database
     * @param c Context of app
     * @return number of records imported
     * @throws SecurityException
     */
    public int importFromPhone(Context c) throws SecurityException
    {
        long recordId = store.getMaxRecordId();
        Cursor phoneCursor = c.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                attributeNames, CallLog.Calls._ID + " > ?", new String[]{
                        recordId+""}, "");
        List<CallLogRecord> entries = new ArrayList<>();
        if(phoneCursor == null || phoneCursor.getCount() == 0){
            if(phoneCursor != null)
                phoneCursor.close();
            return 0;
        }
        int count = 0;
        while(phoneCursor.moveToNext())
        {

            count++;
            try {
                CallLogRecord entry = new CallLogRecord();

                entry.setId(phoneCursor.getLong(0));
                entry.setName(phoneCursor.getString(1));
                entry.setNumberLabel(phoneCursor.getString(2));
                entry.setNumberType(phoneCursor.getString(3));

                entry.setDate(new Date(phoneCursor.getLong(4)));
                entry.setDuration(phoneCursor.getLong(5));
                entry.setNew(phoneCursor.getInt(6) != 0);
                entry.setNumber(phoneCursor.getString(7));
                entry.setCallType(CallLogRecord.CallType.fromValue(phoneCursor.getInt(8)));

                if(entry.getCallType() != CallLogRecord.CallType.CALL_UNKNOWN) {

                    entries.add(entry);
                }
            }
            catch(Exception e)
            {
                AppLogger.logError("Sync error",e);
                Fabric.getLogger().e("Call Sync error", "importCallLogFromPhone", e);

            }

        }
        if(!phoneCursor.isClosed())
            phoneCursor.close();
        if(entries.size() > 0) {
            store.saveRecords(entries);
        }
        return count;
    }


    /**
     * First sync: imports the phone's call log, then indexes it as restoreFromFile does
     * @param c Context of app
     */
    public void initialize(Context c)
    {
        importFromPhone(c);
        List<CallLogRecord> range = this.store.getRecordsRange(0,500);
        if(range != null)
        {
            CallLogSearchIndex.getInstance(c).saveIndex(range,true);
        }
    }

    /**
     * Backup all call records in database to XML file on disk
     */
    public void backup()
    {
        File file;
        try {
            file = BackupFiles.getBackupFile();
            writeXml(store.getAllRecords(),file);
        } catch (IOException e) {
            AppLogger.logError("Backup Failed",e);
        }
    }

    /**
     * Write specified call log entries into a file
     * @param entries List of call log entries to backup
     * @param dest file destination
     */
    private void writeXml(List<CallLogRecord> entries,File dest)
    {
        try {
            FileWriter fw = new FileWriter(dest);
            XmlSerializer xs = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            try {
                xs.setOutput(writer);

                xs.startDocument("UTF-8", true);
                xs.startTag("", documentTag);
                for(CallLogRecord e: entries)
                {
                    writeEntry(xs,e);
                }
                xs.endTag("",documentTag);
                xs.endDocument();
                fw.write(writer.toString());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                fw.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes call log single entry as XML running node into output stream
     * @param xs XML Serialzier
     * @param e Call Log entry
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    private void writeEntry(XmlSerializer xs,CallLogRecord e)
            throws IOException, IllegalArgumentException, IllegalStateException {
        xs.startTag("",entryTag);
        xs.attribute("",attributeNames[0],e.getId() + "");
        // a field without a value is left out, so it reads back as null
        if(e.getName() != null) {
            xs.startTag("",attributeNames[1]); // NAME
            xs.text(e.getName());
            xs.endTag("",attributeNames[1]);
        }
        if(e.getNumberLabel() != null) {
            xs.startTag("",attributeNames[2]); // CACHED_NUMBER_LABEL
            xs.text(e.getNumberLabel());
            xs.endTag("",attributeNames[2]);
        }
        if(e.getNumberType() != null) {
            xs.startTag("",attributeNames[3]); // CACHED_NUMBER_TYPE
            xs.text(e.getNumberType());
            xs.endTag("",attributeNames[3]);
        }

        // DATE
        xs.startTag("",attributeNames[4]);
        xs.text(e.getDate().getTime() + "");
        xs.endTag("",attributeNames[4]);


        // DURATION
        xs.startTag("",attributeNames[5]);
        xs.text( e.getDuration() + "");
        xs.endTag("",attributeNames[5]);

        // NEW
        xs.startTag("",attributeNames[6]);
        xs.text(String.valueOf(e.isNew()));
        xs.endTag("",attributeNames[6]);

        // NUMBER
        xs.startTag("",attributeNames[7]);
        xs.text(e.getNumber());
        xs.endTag("",attributeNames[7]);

        // CALL_TYPE
        xs.startTag("",attributeNames[8]);
        xs.text(e.getCallType().getValue()+"");
        xs.endTag("",attributeNames[8]);


        xs.endTag("",entryTag);


    }



    /**
     * Merge records into backups
     * @param entries records to add to the backup
     */
    public void mergeIntoBackup(List<CallLogRecord> entries)
    {
        if(!PreferencesUtils.isAutoBackupEnabled())
        {
            return;
        }
        File file;
        try {
            file = BackupFiles.getAutoBackupFile();
            List<CallLogRecord> mergedList = readBackup(file);
            if(mergedList == null) {
                mergedList = store.getAllRecords();
            }
            else
                mergedList.addAll(entries); // merge list
            mergedList = new ArrayList<CallLogRecord>(new HashSet<>(mergedList)); // Hacky remove duplicates
            writeXml(mergedList,file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restore backed up records from specified XML file
     * @param c application context
     * @param source source file
     * @return size of records
     */
    public int restoreFromFile(Context c, File source) {

        List<CallLogRecord> entries = readBackup(source);
        if(entries != null ) {
            for (CallLogRecord e : entries) {
                insertEntry(c,e);
            }
            store.saveRecords(entries);

            // update index
            List<CallLogRecord> range = this.store.getRecordsRange(0,500);
            if(range != null)
            {
                CallLogSearchIndex.getInstance(c).saveIndex(range,true);
            }
            return entries.size();
        }
        return 0;
    }

    /**
     * Reads backup file into a list of call log entries
     * @param src backup file
     * @return entries in backup file
     */
    public List<CallLogRecord> readBackup(File src)
    {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // the handler matches element local names, which parsers report only with namespaces on
        parserFactory.setNamespaceAware(true);
        try {
            // keep external entities out of the parsed backup
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // not every parser supports these features
        }
        CallLogXmlHandler handler = new CallLogXmlHandler();
        try {
            SAXParser parser = parserFactory.newSAXParser();
            parser.parse(src,handler);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
            return  handler.getEntries();
    }

    /**
     * Inserts single entity of call record into phone
     * @param e entity
     */
    public void insertEntry(Context context,CallLogRecord e)
    {
        ContentValues cv = new ContentValues();
        if(e.getId()!= 0)
            cv.put(attributeNames[0],e.getId());
        cv.put(attributeNames[1],e.getName());
        cv.put(attributeNames[2],e.getNumberLabel());
        cv.put(attributeNames[3],e.getNumberType());

        cv.put(attributeNames[4],e.getDate().getTime());
        cv.put(attributeNames[5],e.getDuration());
        cv.put(attributeNames[6],e.isNew());
        cv.put(attributeNames[7],e.getNumber());
        cv.put(attributeNames[8],e.getCallType().getValue());

        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI,cv);
    }

    public void cleanUpLogs(Context appContext)
    {
        List<String> numbers = store.getHiddenNumbers();
        for(String s: numbers)
        {
            deleteByNumber(appContext,s);
        }
    }


    /**
     * Deletes records from phone database that matches specified phone number
     * @param c Android application Context
     * @param number Phone number to delete records for
     */
    public void deleteByNumber(Context c,String number)
    {
        try {
            Uri callUri = Uri.withAppendedPath(CallLog.Calls.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = c.getContentResolver().query(callUri, null, null, null, null);
            try {
                while (cursor.moveToNext()){
                    if(PhoneNumberUtils.compare(c,number,cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)))) {
                        String callId = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID)) + "";
                        c.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]{callId});
                    }
                }
            } finally {
                if(cursor != null)
                {
                    cursor.close();
                }
            }

        }
        catch (Exception e)
        {
            AppLogger.log("Error deleting call log "+number+e);
        }
    }

    /**
     * Deletes all call log records
     * @param c Application Context
     */
    public void deleteAll(Context c)
    {
        try {
            c.getContentResolver().delete(CallLog.Calls.CONTENT_URI,null,null);
        }
        catch (Exception e)
        {
            AppLogger.log("Error deleting all call log "+e);
        }
    }

    /**
     * Deletes call records with matching ID
     * @param c
     * @param recordId
     */
    public void deleteById(Context c, long recordId)
    {
        try {
            String callId = recordId + "";
            c.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]{callId});
        }
        catch (Exception e)
        {
            AppLogger.log("Error deleting call log by ID "+recordId);
        }
    }

    public void deleteByDate(Context appContext, long timeInMillis) {
        try {
            String cutoff = timeInMillis + "";
            appContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.DATE + " < ?", new String[]{cutoff});
        }
        catch (Exception e)
        {
            AppLogger.log("Error deleting call log by date "+new Date(timeInMillis));
        }
    }
}
