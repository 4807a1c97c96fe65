/*
 * Process-wide registry, reached through getInstance, that maps each ISubject to its observer
 * list. Callers register observers and then notify either one subject's observers or every
 * subject's, each receiving the same Message. With FLAG_RUN_SYNC, listen runs on the calling
 * thread before notify returns. Otherwise each observer/message pair is posted to ObserverHandler,
 * which calls listen later on the main thread. unregister and clear remove a subject's entry once
 * its list is empty, so subjects stay mapped only while they have observers.
 */
package com.spring.remotecontrolmediaplayer.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A observer, using this observer, we can observe any thing we want.
 * And it will be easy go manage.
 *
 */
public class ObserverAdapter {
	/**
	 * Created when the class loads; its Handler always binds to the main looper.
	 */
	private static ObserverAdapter sImplode = new ObserverAdapter();
	
	private HashMap<ISubject, ArrayList<IObserver>> mSubjectObserverMap;
	private ObserverHandler mHandler;
	
	private ObserverAdapter(){
		mHandler = new ObserverHandler();
		mSubjectObserverMap = new HashMap<ISubject, ArrayList<IObserver>>();
	}
	
	public static ObserverAdapter getInstance(){
		if(sImplode == null){
			sImplode = new ObserverAdapter();
		}
		return sImplode;
	}
	
	
	/**
	 * Returns true when the observer is added. It returns false when an equal observer is already
	 * listed for that subject. The same observer may sit under several subjects.
	 */
	public boolean register(ISubject subject, IObserver observer){
		boolean ret = false;
		if(mSubjectObserverMap.containsKey(subject)){
			ArrayList<IObserver> list = mSubjectObserverMap.get(subject);
			if(!list.contains(observer)){
				list.add(observer);
				ret = true;
			}
		}else{
			ArrayList<IObserver> list = new ArrayList<IObserver>();
			list.add(observer);
			mSubjectObserverMap.put((ISubject)subject, list);
			ret = true;
		}
		return ret;
	}

	
	/**
	 * Always returns true, even when the subject or observer was never registered.
	 */
	public boolean unregister(ISubject subject, IObserver observer){
		if(mSubjectObserverMap.containsKey(subject)){
			ArrayList<IObserver> list = mSubjectObserverMap.get(subject);
			list.remove(observer);
			if(list.size()<=0){
				mSubjectObserverMap.remove(subject);
			}
		}
		
		return true;
	}

	
	public void clear(){
		Iterator<ISubject> iter = mSubjectObserverMap.keySet().iterator();
		 while (iter.hasNext()) {
			ISubject subject = iter.next();
			ArrayList<IObserver> list = mSubjectObserverMap.get(subject);
			if(list!=null){
				list.clear();
			}
		 }
		 mSubjectObserverMap.clear();
	}
	
	
	/**
	 * Takes any Object as key; nothing happens if it is not a registered subject.
	 */
	public void clear(Object subject){
		if(mSubjectObserverMap.containsKey(subject)){
			ArrayList<IObserver> list = mSubjectObserverMap.get(subject);
			list.clear();
			mSubjectObserverMap.remove(subject);
		}
	}
	
	
	/**
	 * notify all subjects of this message.
	 * @param message
	 */
	public void notify(Message message, int flags){
		// Walks every subject, so an observer registered under two subjects receives the message
		// twice.
		Iterator<ISubject> iter = mSubjectObserverMap.keySet().iterator();
		 while (iter.hasNext()) {
			ISubject subject = iter.next();
			notify(subject, message, flags);
		 }
	}
	
	/**
	 * 
	 * @param subject
	 * @param message
	 * @param flags FLAG_RUN_MAIN_THREAD : run notification in main thread, FLAG_RUN_SYNC: run notification in current thread 
	 */
	public void notify(ISubject subject, Message message, int flags){
		ArrayList<IObserver> list = mSubjectObserverMap.get(subject);
		if(list!=null){
			for(IObserver observer : list){
				if(observer!=null){
					// Only a flag equal to FLAG_RUN_SYNC runs inline. FLAG_RUN_MAIN_THREAD, or any
					// other value, is queued on the main looper.
					if(flags == ISubject.FLAG_RUN_SYNC){
						observer.listen(message);
					} else{
						Object[]objects = {observer, message};
						mHandler.sendMessage(mHandler.obtainMessage(0, objects));
					}
				}
			}
		}
	}


	private class ObserverHandler extends Handler{
		private ObserverHandler(){
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg){
			// msg.obj is the two-element array {observer, message} built in notify.
			Object[] objects = (Object[]) msg.obj;
			IObserver observer = (IObserver) objects[0];
			Message message = (Message) objects[1];
			observer.listen(message);
		}
	}
}
