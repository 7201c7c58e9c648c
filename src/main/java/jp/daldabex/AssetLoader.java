/*
 * Reads whole asset files into memory under caller-chosen integer ids and exposes read, seek, tell
 * and close over each buffer, like a file API, to callers that work by id. Init must run first,
 * since every asset access goes through the stored activity. AssetOpen creates an entry that the
 * other id-based calls look up in a shared list; AssetClose or Term releases them. Helpers also
 * test whether an asset or disk file exists, copy an asset to disk, and force a sync of storage.
 */
package jp.daldabex;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetLoader {
    /**
     * Searched linearly by id; ids are not checked for duplicates, so a lookup returns the
     * earliest entry with that id.
     */
    List< ReadData > file_list = new ArrayList< ReadData >();
    Activity m_MyActivity;

    /**
     * Drops every buffer whether or not it was closed.
     */
    public void Term() {
        for( int i = 0; i < file_list.size(); i++ ) {
            ReadData rdata = file_list.get( i );
            rdata.buffer = null;
            rdata.file = null;
        }
        file_list.clear();
    }

    public void Init( Activity activity ) {
        m_MyActivity = activity;
    }

    class ReadData {
        public int id = 0;
        public int pos = 0;
        public byte[] buffer = null;
        public String file = null;
    }

    /**
     * Added to the list before loading so AssetOpen can remove it if the load fails.
     */
    protected ReadData CreateNewBuffer( int buffer_id ) {
        ReadData rdata = new ReadData();
        rdata.id = buffer_id;
        file_list.add( rdata );

        return rdata;
    }

    protected ReadData SerachBuffer( int buffer_id ) {
        ReadData rdata = null;

        for( int i = 0; i < file_list.size(); i++ ) {
            rdata = file_list.get( i );
            if( rdata.id == buffer_id ) {
                return rdata;
            }
        }

        return null;
    }

    /**
     * Returns the caller's buffer_id on success or -1 on failure; the read position starts at 0.
     */
    public int AssetOpen(String file, int buffer_id ) {
        DebugLog.v( "AssetOpen","File:" + file );
        ReadData rdata = CreateNewBuffer( buffer_id );

        try {
            InputStream is = m_MyActivity.getAssets().open( file );
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Reads in 32768-byte chunks until read returns -1.
            byte[] buf = new byte[0x8000];
            while( true ) {
                int len = is.read( buf );
                if( len <= -1 ) {
                    break;
                }
                stream.write(buf, 0, len);
            }

            rdata.buffer = stream.toByteArray();
            rdata.file = file;

            is.close();
        } catch (IOException e) {
            if( DebugLog.isDebug ) e.printStackTrace();
            // Removing the entry means a failed id is not found by later calls.
            file_list.remove( rdata );
            return -1;
        }

        rdata.pos = 0;
        return rdata.id;
    }

    public byte[] AssetRead( int buffer_id, int read_size ) {
        ReadData rdata = SerachBuffer( buffer_id );
        if( rdata == null ) {
            return null;
        }

        // Reads are clamped to what remains: with 100 bytes and pos 90, asking for 20 returns 10
        // bytes, and at the end a zero-length array.
        if( rdata.pos + read_size > rdata.buffer.length ) {
            read_size = rdata.buffer.length - rdata.pos;
        }

        byte[] buffer = new byte[read_size];
        System.arraycopy(rdata.buffer, rdata.pos,
                                 buffer, 0,
                                 read_size);
        rdata.pos += read_size;
        return buffer;
    }

    /**
     * Returns the stored array itself, so writing into it changes the open buffer.
     */
    public byte[] AssetFullRead( int buffer_id ) {
        ReadData rdata = SerachBuffer( buffer_id );
        if( rdata == null ) {
            return null;
        }

        return rdata.buffer;
    }

    public int AssetSeek( int buffer_id, int offset, int mode ) {
        ReadData rdata = SerachBuffer( buffer_id );
        if( rdata == null ) {
            return -1;
        }

        int max_size = rdata.buffer.length;

        // With a 100-byte buffer, mode 2 and offset -10 gives 90; an unknown mode leaves pos
        // unchanged.
        if( mode == 0 ) {   // SEEK_SET
        	rdata.pos = offset;
        } else if( mode == 1 ) { // SEEK_CUR
        	rdata.pos += offset;
        } else if( mode == 2 ) { // SEEK_END
        	rdata.pos = max_size + offset;
        }

        // Position is clamped to 0 through length, e.g. SEEK_END with +5 on 100 bytes gives 100.
        if( rdata.pos > max_size ) {
        	rdata.pos = max_size;
        } else if( rdata.pos < 0 ) {
        	rdata.pos = 0;
        }

        return rdata.pos;
    }

    public int AssetTell( int buffer_id ) {
    	ReadData rdata = SerachBuffer( buffer_id );
        if( rdata == null ) {
            // An unknown id gives 0, the same as a buffer at its start.
            return 0;
        }
        return rdata.pos;
    }

    public void AssetClose( int buffer_id ) {
        ReadData rdata = SerachBuffer( buffer_id );
        if( rdata == null ) {
            return;
        }

        rdata.buffer = null;
        rdata.file = null;
        file_list.remove( rdata );
    }

    /**
     * Reports 1 if the asset opens and 0 if not.
     */
    public int IsAssetFile( String file ) {
        try {
        	InputStream is = m_MyActivity.getAssets().open( file );
            is.close();
        } catch (IOException e) {
            return 0;
        }
        return 1;
    }

    public boolean IsFile( String file ) {
        try {
            FileInputStream is = new FileInputStream( file );
            is.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public void AssetCopy( String asset_path, String save_path ) {
        try (InputStream is = m_MyActivity.getAssets().open( asset_path );
             FileOutputStream stream = new FileOutputStream( save_path )) {
            byte[] buf = new byte[0x8000];
            while( true ) {
                int len = is.read( buf );
                if( len <= -1 ) {
                    break;
                }
                stream.write(buf, 0, len);
            }
            // Synced before the streams close so the copy reaches storage. Failures are only
            // printed and are not reported to the caller.
            stream.getFD().sync();
        } catch (IOException e) {
            if( DebugLog.isDebug ) e.printStackTrace();
        }
    }

    // ダミーファイルを書いて同期し、ストレージへの書き込みを確定させる
    public static void AssetFlush() {
        try {
            // Depends on MainFragment.LocalDocuments_Path being set before this is called.
            String path = MainFragment.LocalDocuments_Path + "/dummy.txt";
            FileOutputStream stream = new FileOutputStream( path );
            byte[] buf = new byte[4];
            stream.write( buf, 0, buf.length );
            stream.getFD().sync();
            stream.close();

            File file = new File( path );
            file.delete();

        } catch (IOException e) {
            if( DebugLog.isDebug ) e.printStackTrace();
        }
    }
}
