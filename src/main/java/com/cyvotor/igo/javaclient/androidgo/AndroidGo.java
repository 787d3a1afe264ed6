/*
 * Bridges Java code and the engine through typed byte buffers. callIgo and callUI queue actions
 * that run when process is called, each serialising its arguments and handing them to NNG.callIgo,
 * while callIgoSync runs one call at once on the calling thread. Incoming calls take the reverse
 * path through callFunctor, which decodes arguments from a stream, invokes a registered
 * GeneralFunctor by name and encodes its result. An optional current Batch, opened by startBatch
 * and closed by endBatch, counts every call made while it is open.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class AndroidGo {
    private static final String logname = AndroidGo.class.getName();
    
    private static AndroidGo sInstance = null;

    /**
     * A thread-safe queue, so runOnIgoMainThread can be called from any thread without taking the
     * object lock.
     */
    private LinkedBlockingQueue<Runnable> mIgoMainThreadTasks = new LinkedBlockingQueue<Runnable>();

    /**
     * Pending outgoing calls; touched only inside the synchronized addAction, process and
     * hasActionsToProcess, and in destroy under the instance lock.
     */
    private List<IAction> mActions = new ArrayList<IAction>();
    /**
     * Keyed by function name; registering a name a second time replaces the earlier functor after
     * logging a warning.
     */
    private Map<String, GeneralFunctor> mFunctors = new HashMap<String, GeneralFunctor>();
    
    /**
     * Batch that new calls join, or null when none is open; each action captures it at creation,
     * so it keeps reporting to that batch even after endBatch.
     */
    private Batch mCurrentBatch;

    static enum ArgumentTypes {
        TYP_INT, TYP_BOOL, TYP_DOUBLE, TYP_CSTRING, TYP_WSTRING, TYP_QWORD, TYP_GCOOR, 
        TYP_TIMETYPE, TYP_DATETYPE, TYP_DATETIMETYPE, TYP_TIMESPAN, TYP_BUFFER, TYP_UNKNOWN;
        
        /**
         * Codes are the enum ordinals, so the order of the constants is the wire format: 0 is
         * TYP_INT, 3 TYP_CSTRING, 11 TYP_BUFFER; negative codes or codes past the last constant
         * become TYP_UNKNOWN.
         */
        static final ArgumentTypes getTypeByCode(int code) {
            if ((code < 0) || (code >= ArgumentTypes.values().length))
                return TYP_UNKNOWN;
            return ArgumentTypes.values()[code];
        }
        
        /**
         * A plain String goes out as TYP_WSTRING and only a CString as TYP_CSTRING; any class not
         * listed, null included, yields TYP_UNKNOWN.
         */
        static final ArgumentTypes getSupportedObjectType(Object object)
        {
            ArgumentTypes type = TYP_UNKNOWN;
            
            if (object instanceof Integer)
            {
                type = TYP_INT;
            }
            else if (object instanceof Boolean)
            {
                type = TYP_BOOL;
            }
            else if (object instanceof String)
            {
                type = TYP_WSTRING;
            }
            else if (object instanceof CString)
            {
                type = TYP_CSTRING;
            }
            else if (object instanceof Long)
            {
                type = TYP_QWORD;
            }
            else if (object instanceof GCoor)
            {
                type = TYP_GCOOR;
            }
            else if (object instanceof byte[])
            {
                type = TYP_BUFFER;
            }
            else if (object instanceof TimeType)
            {
                type = TYP_TIMETYPE;
            }
            
            return type;
        }
        
    };

    public static AndroidGo getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidGo();
        }
        return sInstance;
    }
    
    /**
     * Clears the lists under the instance lock, then drops the singleton so the next getInstance
     * builds a fresh one with no actions or functors.
     */
    public static void destroy() {
        if (sInstance!=null) {
            synchronized (sInstance) {
                sInstance.mActions.clear();
                sInstance.mFunctors.clear();
                sInstance.mCurrentBatch = null;
            }
            sInstance = null;
        }
    }
    
    public interface IActionSucceeded {
        void actionSucceeded(String action, boolean successful);
    }
    
    /**
     * Its buffer is just a count followed by the values, with no offset table, and it passes true
     * and false as the last two flags to NNG.callIgo, where IgoCallAction passes false and its
     * synchronous flag.
     */
    class UiCallAction implements IAction
    {
        private String mScriptName;
        private IActionSucceeded mSuccessCallback;
        private Object[] mArgs;
        private Batch mBatch;
        
        public UiCallAction(String scriptName, IActionSucceeded successCallback, Batch batch, Object... args)
        {
            mScriptName = scriptName;
            mSuccessCallback = successCallback;
            mBatch = batch;
            mArgs = args;
        }
        
        public void doAction() {
            ByteArrayOutputStreamDirect arrayOutputStream = new ByteArrayOutputStreamDirect();
            AndroidGoOutputStream output = new AndroidGoOutputStream(arrayOutputStream);
            
            try {
                output.writeShort(mArgs.length);
                for (Object object : mArgs) {
                    output.writeSupportedObject(object);
                }
                output.flush();
                final ByteArrayOutputStreamDirect.ByteArrayRegion streamData = arrayOutputStream.getBuffer();
                NNG.callIgo(mScriptName, mSuccessCallback, streamData.buffer, streamData.size, mBatch, true, false);
            }
            catch (Exception e) {
                Application.D2(logname, "UiCallAction: Problem while performing Ui call", e);
                // When serialising fails before the hand-off, both the batch and the callback are
                // told the call failed, so a batch counting this task can still finish.
                if (mBatch != null) {
                    mBatch.taskCompleted(false);
                }
                if (mSuccessCallback != null) {
                    mSuccessCallback.actionSucceeded(mScriptName, false);
                }
            }
        }
    }
    
    class IgoCallAction implements IAction
    {
        private String mFuncName;
        private IActionSucceeded mSuccessCallback;
        private Object[] mArgs;
        private Batch mBatch;
        private boolean mSynchronous;
        private boolean mSuccess = false;
        
        public IgoCallAction(String funcName, IActionSucceeded successCallback, Batch batch, boolean synchronous, Object... args)
        {
            mFuncName = funcName;
            mSuccessCallback = successCallback;
            mArgs = args;
            mBatch = batch;
            mSynchronous = synchronous;
        }
        
        public void doAction() {
            try {
                ByteArrayRegion streamData = buildArgsBuffer(mArgs);
                // The return value is stored so that callIgoSync can read it through getSuccess as
                // soon as doAction returns.
                mSuccess = NNG.callIgo(mFuncName, mSuccessCallback, streamData.buffer, streamData.size, mBatch, false, mSynchronous);
            }
            catch (Exception e) {
                Application.D1(logname, "IgoCallAction: Exception while doing iGoCall: ", e);
                if (mSuccessCallback != null) {
                    mSuccessCallback.actionSucceeded(mFuncName, false);
                }
                if (mBatch != null) {
                    mBatch.taskCompleted(false);
                }
                mSuccess = false;
            }
        }
        
        public boolean getSuccess() {
            return mSuccess;
        }
    }
    
    interface IAction
    {
        void doAction();
    }

    private AndroidGo() {}

    public void callIgo(String funcName, IActionSucceeded successCallback, Object... args) {
        addAction(new IgoCallAction(funcName, successCallback, mCurrentBatch, false, args));
    }

    public boolean callIgoSync(String funcName, Object... args) {
        boolean success = false;
        // Returns false without calling anything when the engine is not running; otherwise the
        // call runs on the caller's thread instead of being queued.
        if (!ServerRunner.isEngineRunning()) {
            Application.D2(logname, "Cannot call callIgoSync now: expfuncName");
        } else {
            IgoCallAction action = new IgoCallAction(funcName, null, mCurrentBatch, true, args);
            // The batch counts this task too, since its completion is reported to the batch.
            addTaskToCurrentBatch();
            action.doAction();
            success = action.getSuccess();
        }
        return success;
    }

    public void callUI(String scriptName, IActionSucceeded successCallback, Object... args)
    {
        addAction(new UiCallAction(scriptName, successCallback, mCurrentBatch, args));
    }
    
    /**
     * Replaces any open batch without ending it; calls made afterwards count toward the new batch
     * only.
     */
    public void startBatch(IActionSucceeded finishedCallback) {
        mCurrentBatch = new Batch(finishedCallback);
    }

    public void endBatch() {
        if (mCurrentBatch != null) {
            mCurrentBatch.end();
            mCurrentBatch = null;
        }
    }
    
    public SysConfig getSysConfig() {
        return SysConfig.getInstance();
    }
    
    public void runOnIgoMainThread(Runnable runnable) {
        mIgoMainThreadTasks.add(runnable);
    }

    Batch getCurrentBatch() {
        return mCurrentBatch;
    }
    
    /**
     * Counts the task in the open batch before queueing it, so the batch's count already includes
     * the action by the time process runs it.
     */
    synchronized void addAction(IAction action)
    {
        addTaskToCurrentBatch();
        mActions.add(action);

        // Notify status thread that at least one action needs to be processed.
        ServerRunner.notifyStatusThread();
    }
    
    private void addTaskToCurrentBatch() {
        if (mCurrentBatch != null) {
            mCurrentBatch.startTask();
        }
    }

    /**
     * Runs queued actions in the order added, emptying the queue first. It holds the same lock as
     * addAction, so actions added from other threads wait until the pass ends; an action that a
     * callback adds during the pass runs in the next one.
     */
    public synchronized void process() {
        List<IAction> actions = new ArrayList<IAction>(mActions);
        mActions.clear();
        for (IAction action : actions)
        {
            action.doAction();
        }
    }
    
    public synchronized boolean hasActionsToProcess() {
        return (mActions.size() > 0);
    }

    /**
     * A functor binds an engine-side function name to a method of obj, looked up by methodName;
     * the later registration wins on a name clash.
     */
    public final void registerFunctor(String functionName, Object obj, String methodName) {
        GeneralFunctor functor = new GeneralFunctor(functionName, obj, methodName);
        
        if (mFunctors.get(functionName) != null) {
            Application.D2(logname, String.format("WARNING: functor %s is already registered !\n", functionName));
        }
        
        mFunctors.put(functionName, functor);
    }
    
    public Object callFunctor(String functionName, Object... args) {
        Object result = null;
        
        GeneralFunctor functor = mFunctors.get(functionName);
        if (functor != null)
        {
            result = functor.call(args);
        }
        else
        {
            Application.D2(logname, String.format("WARNING: functor %s doesn't exist !\n", functionName));
        }

        return result;
    }
    
    /**
     * Reads a short count and that many typed values, fits them to the functor's parameter types
     * and calls it. If the last parameter is an array it acts as varargs: earlier values fill the
     * fixed slots and the rest fill a new array of its component type. E.g. parameters (String,
     * int[]) with 4 incoming values give two slots, an array of 4-2+1 = 3 elements, and values 1
     * to 3 at array indices 0 to 2. The result is null when the functor returns null or any
     * exception is caught.
     */
    public ByteArrayRegion callFunctor(String functionName, InputStream inputStream) throws IOException {
        ByteArrayRegion result = null;
        
        GeneralFunctor functor = mFunctors.get(functionName);
        if (functor == null) {
            Application.D2(logname, String.format("WARNING: functor %s doesn't exist !\n", functionName));
        }

        try {
            AndroidGoInputStream input = new AndroidGoInputStream(inputStream);
            short arrayLength = input.readShort();
            Class<?>[] functorParamTypes = functor.getParameterTypes();
            Class<?> paramListType = Object.class;
            if (functorParamTypes.length > 0) {
                paramListType = functorParamTypes[functorParamTypes.length - 1];
            }
            Object[] arguments = new Object[arrayLength];
            int paramIndex = functorParamTypes.length - 1;
            if (paramListType.isArray()) {
                arguments = new Object[functorParamTypes.length];
                arguments[paramIndex] = Array.newInstance(paramListType.getComponentType(),
                        (arrayLength >= functorParamTypes.length)?(arrayLength - functorParamTypes.length + 1):0);
            }
            
            for (int i = 0; i < arrayLength; ++i) {
                AndroidGoObject paramObject = input.readSupportedObject();
                // Only values at a declared parameter position are converted: a QWORD becomes a
                // GCoor, and an INT becomes a TimeType or DateType, when that is the declared
                // type.
                if (i < functorParamTypes.length) {
                    if (paramObject.type == ArgumentTypes.TYP_QWORD) {
                        if (functorParamTypes[i].equals(GCoor.class)) {
                            paramObject.type = ArgumentTypes.TYP_GCOOR;
                            paramObject.value = new GCoor((Long)paramObject.value);
                        }
                    } else if (paramObject.type == ArgumentTypes.TYP_INT) {
                        if (functorParamTypes[i].equals(TimeType.class)) {
                            paramObject.type = ArgumentTypes.TYP_TIMETYPE;
                            paramObject.value = new TimeType((Integer)paramObject.value);
                        } else if (functorParamTypes[i].equals(DateType.class)) {
                            paramObject.type = ArgumentTypes.TYP_DATETYPE;
                            paramObject.value = DateType.createFromIgoInt((Integer)paramObject.value);
                        }
                    }
                }
                
                // A BUFFER value is never packed into the varargs array; it goes straight into
                // arguments[i].
                if (paramObject.type!=ArgumentTypes.TYP_BUFFER && paramListType.isArray() && i >= paramIndex) {
                    Array.set(arguments[paramIndex], i - paramIndex, paramObject.value);
                } else {
                    arguments[i] = paramObject.value;
                }
            }
            
            Object functionResult = functor.call(arguments);
            
            // OutArgs lets a functor return several values, each encoded as its own entry; any
            // other non-null result becomes a single entry.
            if (functionResult instanceof OutArgs) {
                result = buildArgsBuffer(((OutArgs)functionResult).getValues());
            }
            else if (functionResult != null) {
                result = buildArgsBuffer(functionResult);
            }
        } catch (Exception e) {
            Application.D1(logname, String.format("callFunctor: '%s'. exception catched:", functionName), e);
        }
        
        return result;
    }

    /**
     * Layout is a short count, then a two-byte big-endian offset per argument, then the values;
     * offsets start as zero placeholders and each is patched with the stream size just before its
     * value is written, so with two arguments the header is 2 + 2*2 = 6 bytes and the first offset
     * is 6.
     */
    private ByteArrayRegion buildArgsBuffer(Object... args) throws IOException {
        ByteArrayOutputStreamDirect arrayOutputStream = new ByteArrayOutputStreamDirect(2 + 2*2*args.length);
        
        AndroidGoOutputStream output = new AndroidGoOutputStream(arrayOutputStream);
        output.writeShort(args.length);
        for (int i = 0; i < args.length; ++i) {
            output.writeShort(0); // temporary offset that will be rewritten later
        }
        
        for (int i = 0; i < args.length; ++i) {
            Object arg = args[i];
            byte[] buffer = arrayOutputStream.getBuffer().buffer;
            buffer[2 + i*2+0] = (byte)((output.size() >> 8) & 0xff); // rewrite temporary offset
            buffer[2 + i*2+1] = (byte)((output.size() >> 0) & 0xff);
            output.writeSupportedObject(arg);
        }

        output.flush();
        output.close();
        
        return arrayOutputStream.getBuffer();
    }
    
    private static void onIgoMainThreadLogic()
    {
        AndroidGo.getInstance().onLogic();
    }
    
    /**
     * drainTo moves only what is queued at this moment; runnables posted while these run wait for
     * the next call.
     */
    private void onLogic()
    {
        List<Runnable> runnables = new ArrayList<Runnable>();
        if (mIgoMainThreadTasks.drainTo(runnables) != 0) {
            for (Runnable runnable : runnables) {
                runnable.run();
            }
        }
    }
}
