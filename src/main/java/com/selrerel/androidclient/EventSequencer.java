/*
 * Plays queued SequencedEvents one at a time: each event's complete() advances to the next, and
 * its loadingComplete() lets the next queued event preload early. When an event is taken from the
 * queue it is preloaded (at most once), then shown at once or, for async events, only after its
 * loadEvent callback fires. Showing hides and destroys the previous event, notifies the hide and
 * show listeners, then calls onShow. When the queue is empty or the sequencer is cancelled, the
 * last event is hidden and destroyed and onSequenceComplete fires. stop and destroy set a cancel
 * flag that nothing clears.
 */
package com.selrerel.androidclient;

import java.util.ArrayDeque;

public class EventSequencer {

    private ArrayDeque<SequencedEvent> mEventSequence = new ArrayDeque<SequencedEvent>();
    private boolean                    mCancelled     = false;
    private SequencedEvent     mCurrentEvent  = null;
    private OnSequenceComplete mOnComplete    = null;
    private OnEventShow        mOnEventShow   = null;
    private OnEventHide        mOnEventHide   = null;



    public interface OnSequenceComplete{
        void onSequenceComplete();
    }

    /**
     * Base for one step in a sequence; subclasses override the lifecycle hooks and call
     * loadingComplete and complete to drive the sequencer that queued them.
     */
    public abstract static class SequencedEvent{

        /**
         * Guards preload so onPreload runs once per event, even though the sequencer may call
         * preload from start, from a loading-complete callback and again when the event becomes
         * current.
         */
        private boolean preloadCalled = false;
        private OnEventLoadingComplete  mOnLoadingComplete = null;
        private OnEventComplete         mOnComplete        = null;

        public void onPreload(SequencedEvent oldEvent){}
        public void onShow(){}
        public void onHide(){}
        public void onDestroy(){}
        public void onComplete(){}

        public abstract boolean isAsync();

        public void onNotify( int aMessage, Object aObject){

        }

        public void loadEvent(OnEventLoaded loaded) {}

        public void loadingComplete(){
            if(mOnLoadingComplete != null){
                mOnLoadingComplete.onEventLoadingComplete();
            }
        }

        public void complete(){
            if(mOnComplete != null){
                mOnComplete.onEventComplete();
            }

            // Clearing the listener after firing makes later complete() calls do nothing, so one
            // event cannot advance the sequence twice.
            mOnComplete = null;
        }

        void preload(SequencedEvent oldEvent){
            if(!preloadCalled){
                preloadCalled = true;
                onPreload(oldEvent);
            }
        }

        void setOnLoadingCompleteListener(OnEventLoadingComplete listener){
            mOnLoadingComplete = listener;
        }

        void setOnCompleteListener(OnEventComplete listener){
            mOnComplete = listener;
        }

        interface OnEventLoadingComplete{
            void onEventLoadingComplete();

        }

        interface OnEventComplete{
            void onEventComplete();

        }

        public interface OnEventLoaded{
            void onLoaded();
        }
    }

    public interface OnEventShow{
        void onEventShow(SequencedEvent anEvent);
    }

    public interface OnEventHide{
        void onEventHide(SequencedEvent anEvent);
    }

    public EventSequencer(){}

    /**
     * On a first start mCurrentEvent is null, so the head event preloads with no predecessor
     * before being shown. With an empty queue the completion listener fires at once.
     */
    public void start(){
        if(!mEventSequence.isEmpty()){
           mEventSequence.peekFirst().preload(mCurrentEvent);
        }

        loadAndStartNextEvent();
    }

    /**
     * Unlike stop, this also calls onDestroy on every event still queued before clearing the
     * queue.
     */
    public void destroy(){
        mCancelled = true;

        if(mCurrentEvent != null){
            mCurrentEvent.onHide();
            mCurrentEvent.onDestroy();
            mCurrentEvent = null;
        }

        for(SequencedEvent event : mEventSequence){
            // destroy the queued events
            event.onDestroy();
        }

        mEventSequence.clear();
    }

    public void notifyCurrentEvent(int aMessage, Object aObject){
        if(mCurrentEvent != null) {
            mCurrentEvent.onNotify(aMessage, aObject);
        }
    }

    /**
     * The listeners are bound here, so an event drives this sequencer only once queued; queuing
     * the same event in a second sequencer replaces both bindings.
     */
    public void queueEvent(SequencedEvent aEvent){
        mEventSequence.add(aEvent);

        aEvent.setOnLoadingCompleteListener(new SequencedEvent.OnEventLoadingComplete() {
            @Override
            public void onEventLoadingComplete() {
                // Preload the next event if there is any
                if(!mEventSequence.isEmpty()) {
                    // By now the loading event has been polled from the queue, so the head is the
                    // event after it.
                    mEventSequence.peekFirst().preload(mCurrentEvent);
                }
            }
        });

        aEvent.setOnCompleteListener(new SequencedEvent.OnEventComplete() {
            @Override
            public void onEventComplete() {
                loadAndStartNextEvent();
            }
        });
    }

    private void loadAndStartNextEvent(){

        if(!mCancelled && !mEventSequence.isEmpty()){
            // Captured as final so the async callback hides and destroys the event that was
            // current when loading began.
            final SequencedEvent oldEvent = mCurrentEvent;
            mCurrentEvent = mEventSequence.poll();

            mCurrentEvent.preload(oldEvent);

            if(mCurrentEvent.isAsync()) {
                mCurrentEvent.loadEvent(new SequencedEvent.OnEventLoaded() {
                    @Override
                    public void onLoaded() {
                        // A load that finishes after stop or destroy shows nothing.
                        if(!mCancelled){
                            if(oldEvent != null){
                                oldEvent.onHide();
                                oldEvent.onDestroy();
                            }

                            // The hide listener is called even when oldEvent is null, as for the
                            // first event.
                            if(mOnEventHide != null){
                                mOnEventHide.onEventHide(oldEvent);
                            }

                            if(mOnEventShow != null){
                                mOnEventShow.onEventShow(mCurrentEvent);
                            }

                            mCurrentEvent.onShow();
                        }
                    }
                });
            }
            else{
                if(oldEvent != null){
                    oldEvent.onHide();
                    oldEvent.onDestroy();
                }

                if(mOnEventHide != null){
                    mOnEventHide.onEventHide(oldEvent);
                }

                if(mOnEventShow != null){
                    mOnEventShow.onEventShow(mCurrentEvent);
                }

                mCurrentEvent.onShow();
            }
        }else{
            // Also reached when a cancelled sequencer gets a complete() call, so
            // onSequenceComplete can still fire after stop.
            if(mCurrentEvent != null){
                mCurrentEvent.onHide();
                mCurrentEvent.onDestroy();
                mCurrentEvent = null;
            }
            if(mOnComplete != null){
                mOnComplete.onSequenceComplete();
            }
        }
    }

    /**
     * Hides and destroys only the current event; queued events are dropped without onDestroy.
     */
    public void stop(){
        mCancelled = true;
        if( mCurrentEvent != null ) {
            mCurrentEvent.onHide();
            mCurrentEvent.onDestroy();
            mCurrentEvent = null;
        }
        mEventSequence.clear();
    }

    public void setOnCompleteListener(OnSequenceComplete listener){
        mOnComplete = listener;
    }

    public void setOnEventShowListener(OnEventShow listener){
        mOnEventShow = listener;
    }

    public void setOnEventHideListener(OnEventHide listener){
        mOnEventHide = listener;
    }

}
