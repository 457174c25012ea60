package ec.europa.eu.smartmonitor.measures;

import android.location.Location;
import android.util.Log;

import ec.europa.eu.smartmonitor.domain.interfaces.IMeasure;
import ec.europa.eu.smartmonitor.domain.interfaces.ISessionDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.ISignalSource;

import java.util.List;

/**
 * Implementation of an abstract Source
 */
public abstract class SignalSource extends SignalSourceCommon implements ISignalSource{

        protected ISessionDataSource dataSource = null;
        protected  long sourceId = -1;
        protected  long sessionId = -1;
        private long creationTime = System.currentTimeMillis();
        private  final String TAG = "SignalSource";
        List<IMeasure> localCacheMeasures = null;
        final Object localCacheMeasuresSync = new Object();

        /**
         * Constuctor for a Signal Source
         * @param loc - location of the source
         * @param session - session where the source is registered
         * @param source - id of the source
         * @param dsource - repository where stores information
         */
        public SignalSource(Location loc, long timeDifference, Long session, Long source, ISessionDataSource dsource) {
            // Session and source are unboxed, so null for either throws here. A source id of -1
            // means not yet stored.
            super(loc,timeDifference);
            this.sessionId = session;
            this.sourceId = source;
            this.dataSource  = dsource;
        }

        public List<IMeasure> getMeasures() {
            List<IMeasure>ret =null;
            try {
                // Loaded once per instance from the data source. On error null is returned and the
                // next call tries again.
                if(localCacheMeasures == null){
                    synchronized (localCacheMeasuresSync){
                        localCacheMeasures = this.dataSource.getMeasures(this.sourceId);
                    }
                }
                ret = localCacheMeasures;
            }catch(Exception ex){
                Log.e(TAG,"Error retreiving measures:"+ex.getMessage());
            }return ret;

        }

        public List<IMeasure> getMeasuresBySourceId(long srcId){
            List<IMeasure>ret =null;
            try {
                ret = this.dataSource.getMeasures(srcId);
            }catch(Exception ex){
                Log.e(TAG,"Error retreiving measures by source id:"+ex.getMessage());
            }return ret;
        }

        public void addMeasure(IMeasure m,long srcId) throws Exception{
            try{
                // For this source the stored measure also goes first into the cached list (newest
                // first), so getMeasures and getLastMeasure see it; other ids get a fresh list.
                List<IMeasure>msrs = srcId == this.sourceId ? localCacheMeasures : getMeasuresBySourceId(srcId);
                this.dataSource.insertMeasure(srcId,m);
                if(msrs!=null)msrs.add(0, m);
            }catch(Exception ex){
                Log.e(TAG,"Error appending new measure:"+ex.getMessage());
                ex.printStackTrace();
                throw ex;
            }
        }

        public long getCreationTime() {
            return creationTime;
        }

        public void setCreationTime(long cTime) {
            this.creationTime = cTime;
        }






        public void setSessionId(long value){
            this.sessionId = value;
        }

        public long getSessionId(){
            return this.sessionId;
        }


    public long getSourceId(){
        return sourceId;
    }

    public void setSourceId(long value){
        sourceId = value;
    }

    public abstract String getUniqueId();
}
