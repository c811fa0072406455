package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * This class is able to get and set values of a model in the iGO backend, addressed by its path.
 */
public class IgoModel<T> {

	private static final String logname = "IgoModel";
	
	/**
	 * Base for all paths. Its type is TYP_UNKNOWN, so get() on it returns null; it serves only to
	 * build child models.
	 */
	public static final IgoModel<?> ROOT_MODEL = new IgoModel<Object>( "", AndroidGo.ArgumentTypes.TYP_UNKNOWN );	// root model (path = "")

	String mModelPath;
	AndroidGo.ArgumentTypes mType;
	
	IgoModel( String modelPath, AndroidGo.ArgumentTypes type  ) {
		mModelPath = modelPath;
		mType = type;
	}

	/** Get the value of the model. The value type of the model depends on the {@code mType} variable which is set up when the model was created.*/
	@SuppressWarnings("unchecked")
	public T get() {
		
		// return, if the model has no value type
		if( mType == AndroidGo.ArgumentTypes.TYP_UNKNOWN ){
			return null;
		}
		
		// The type goes over as its enum ordinal cast to a byte, so reordering the ArgumentTypes
		// constants changes the value sent.
		byte encodedValue[] = NNG.queryModelValue( this, mModelPath, (byte)mType.ordinal() );		
		
		if( encodedValue == null ){
			// A null reply throws, while a reply that fails to decode is only logged and yields
			// null.
			throw new RuntimeException( String.format( "ERROR while getting value of model '%s'", mModelPath ) );
		}
		
		ByteArrayInputStream bais = new ByteArrayInputStream( encodedValue );
		AndroidGo.AndroidGoInputStream dis = new AndroidGo.AndroidGoInputStream( bais );
		
		T obj = null;
		
		try{
			// The cast is unchecked; a decoded value of a class other than T only fails later,
			// with a ClassCastException where the caller uses it.
			obj = unchecked_cast( dis.readSupportedObject().value );
		} catch ( Exception e ) {
			DebugLogger.D1( logname, String.format( "ERROR while getting value of model '%s'", mModelPath ), e );
		} finally {
			try { dis.close(); } catch (IOException e) { }
		}
		
		return obj;
	}
	
	/** Set the value of the model. */
	public void set( T value ) {

		ByteArrayOutputStreamDirect os = new ByteArrayOutputStreamDirect();
		AndroidGo.AndroidGoOutputStream aos = new AndroidGo.AndroidGoOutputStream( os );
		
		try {
			// Any failure is logged and swallowed, so the caller gets no sign that the value was
			// not set.
			aos.writeSupportedObject( value );

			// send to iGO
			ByteArrayOutputStreamDirect.ByteArrayRegion region = os.getBuffer();
			// Only the first region.size bytes of region.buffer are written data, so the length is
			// passed along with the array.
			NNG.setModelValue( this, mModelPath, region.buffer, region.size );
			
		} catch ( Exception e ){
			DebugLogger.D1( logname, String.format( "ERROR while setting value of model '%s'", mModelPath ), e );
		}
		finally {
			try { aos.close(); } catch (IOException e) { }
		}
	}
	
	/** Returns an int model at the given path below this model.*/
	public IgoModel<Integer> getIntModel( String path ) {
		// Paths are joined by plain concatenation, so path must carry its own separator. With
		// ROOT_MODEL's empty path, the child path is used as given.
		return new IgoModel<Integer>( mModelPath + path, AndroidGo.ArgumentTypes.TYP_INT );
	}
	
	/** Returns a boolean model at the given path below this model.*/
	public IgoModel<Boolean> getBoolModel( String path ) {
		return new IgoModel<Boolean>( mModelPath + path, AndroidGo.ArgumentTypes.TYP_BOOL );
	}

	/** Returns a long (qword) model at the given path below this model.*/
	public IgoModel<Long> getQwordModel( String path ) {
		return new IgoModel<Long>( mModelPath + path, AndroidGo.ArgumentTypes.TYP_QWORD );
	}
	
	/** Returns a double model at the given path below this model.*/
	public IgoModel<Double> getDoubleModel( String path ){
		return new IgoModel<Double>( mModelPath + path, AndroidGo.ArgumentTypes.TYP_DOUBLE );
	}
	
	/** Returns a date model at the given path below this model.*/
	public IgoModel<DateType> getDateModel( String path ) {
		return new IgoModel<DateType>( mModelPath + path, AndroidGo.ArgumentTypes.TYP_DATETYPE );
	}

	/** Returns a time model at the given path below this model.*/
	public IgoModel<TimeType> getTimeModel( String path ) {
		return new IgoModel<TimeType>( mModelPath + path, AndroidGo.ArgumentTypes.TYP_TIMETYPE );
	}
	
	/** Returns a wide string model at the given path below this model.*/
	public IgoModel<String> getStringModel( String path ) {
		return new IgoModel<String>( mModelPath + path, AndroidGo.ArgumentTypes.TYP_WSTRING );
	}
	
	/** Returns a C string model at the given path below this model.*/
	public IgoModel<String> getCStringModel( String path ) {
		// Same Java type as getStringModel; only the type code sent to iGO differs, so pick the
		// one matching the backend model.
		return new IgoModel<String>( mModelPath + path, AndroidGo.ArgumentTypes.TYP_CSTRING );
	}
	
	/** Returns a geo coordinate model at the given path below this model.*/
	public IgoModel<GCoor> getGcoorModel( String path ) {
		return new IgoModel<GCoor>( mModelPath + path, AndroidGo.ArgumentTypes.TYP_GCOOR );
	}
	
	/**
	 * Viewers are not supported; does nothing.
	 */
    public void addViewer( IViewer<T> viewer ) {
    }
    
    /**
     * Viewers are not supported; does nothing.
     */
    public void removeViewer( IViewer<T> viewer ) {
    }
    
    /**
     * Viewers are not supported; does nothing.
     */
    public void clearViewers() {
    }
    
	/**
	 * Since viewers are not supported, this class never calls update().
	 */
	public static abstract class IViewer<T>
	{
		private int mHandle;

		public abstract void update(IgoModel<T> model);
		
	    public final void destroy() {
	    }
	}
	
	@SuppressWarnings("unchecked")
	private T unchecked_cast(Object object) {
	    return (T) object;
	}
}
