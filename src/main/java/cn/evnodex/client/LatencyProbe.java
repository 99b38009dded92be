/*
 * Measures room and lobby latency in the background and caches the results for the UI to read.
 * Callers queue jobs through the request methods; each job runs on a pool of three virtual
 * threads, ordered by priority and then by creation order. A job writes its result into the shared
 * maps only if no consent change has happened since it was created. Recent successful room samples
 * are also kept as a per-room history, which the trend text summarises.
 */
package cn.evnodex.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Samples room and lobby latency on a small prioritized worker pool; a consent change discards all queued and cached results. */
final class LatencyProbe {
    /**
     * A room with a cached sample younger than this is not queued again.
     */
    private static final long ROOM_REFRESH_MS = 5_000L;

    /**
     * A sample with a null value is a failure, so its ping is -2.
     */
    record Sample(LobbyApi.RoomLatency value, long at, String error) {
        int ping() { return value == null ? -2 : value.routeMs(); }
    }

    /**
     * The pending map is keyed by room id or "health" and holds at most one queued job per key.
     * The generation count marks which consent period a job belongs to.
     */
    private static final Map<String, Sample> rooms = new ConcurrentHashMap<>(); private static final Map<String, List<Sample>> history = new ConcurrentHashMap<>(); private static final Map<String, Job> pending = new ConcurrentHashMap<>(); private static final AtomicLong sequence = new AtomicLong(); private static final AtomicLong generation = new AtomicLong();
    private static final ThreadPoolExecutor workers = new ThreadPoolExecutor(3,3,0,TimeUnit.SECONDS,new PriorityBlockingQueue<>(),Thread.ofVirtual().factory()); private static volatile long healthAt; private static volatile int health=-1;
    private LatencyProbe() {}
    /**
     * Raising the generation makes jobs that are already running drop their results, and the
     * caches are cleared as well.
     */
    static void consentChanged(){generation.incrementAndGet();workers.getQueue().clear();pending.clear();rooms.clear();history.clear();health=-1;healthAt=0;}
    /**
     * The lobby result counts for 30 seconds and after that reads as -1.
     */
    static int lobby(){return System.currentTimeMillis()-healthAt<30_000?health:-1;} static Sample sample(String id){return rooms.get(id);} static void invalidate(String id){rooms.remove(id);}

    static String trend(String id) {
        long now = System.currentTimeMillis();
        // Only samples from the last 60 seconds are used.
        List<Sample> values = history.getOrDefault(id, List.of()).stream().filter(s -> now - s.at() < 60_000).toList();
        // For example, pings of 40, 55 and 48 give a range of 40–55 ms and a swing of 15 ms.
        if (values.size() < 2) return "趋势等待更多采样"; int min=values.stream().mapToInt(Sample::ping).min().orElse(0), max=values.stream().mapToInt(Sample::ping).max().orElse(0);
        return "近 1 分钟 " + min + "–" + max + " ms · 波动 " + (max - min) + " ms（" + values.size() + " 次）";
    }

    static void requestSelected(String id){request(id,true);} static void request(String id){request(id,false);}
    private static void request(String id, boolean priority) {
        if(id==null||id.isBlank())return;
        // A selected room's job is moved up only if it can still be taken off the queue, meaning
        // it has not started. Its priority is changed while it is out of the queue, so the heap
        // order stays correct. Nothing new is queued while 256 jobs are pending.
        Job oldJob=pending.get(id); if(!PolicyConsent.allowed()){rooms.put(id,new Sample(null,System.currentTimeMillis(),"请先同意服务协议，再刷新连接采样"));return;} if(oldJob!=null){if(priority&&workers.getQueue().remove(oldJob)){oldJob.priority=0;workers.execute(oldJob);}return;} Sample old=rooms.get(id); if(old!=null&&System.currentTimeMillis()-old.at()<ROOM_REFRESH_MS||pending.size()>=256)return;
        Job job=new Job(id,priority?0:1);
        // putIfAbsent stops two callers from queueing the same room twice.
        if(pending.putIfAbsent(id,job)==null)workers.execute(job);
    }

    static void requestLobby() {
        // The lobby is measured at most once every 15 seconds.
        if(!PolicyConsent.allowed()||System.currentTimeMillis()-healthAt<15_000)return;
        Job job=new Job("health",0);
        if(pending.putIfAbsent("health",job)==null)workers.execute(job);
    }
    /**
     * A lower priority value runs first, so 0 comes before 1, and jobs with equal priority run in
     * creation order.
     */
    private static final class Job implements Runnable,Comparable<Job>{final String id;final long order=sequence.incrementAndGet();final long epoch=generation.get();volatile int priority;Job(String id,int priority){this.id=id;this.priority=priority;}@Override public int compareTo(Job other){int r=Integer.compare(priority,other.priority);return r==0?Long.compare(order,other.order):r;}
        /**
         * History keeps only samples whose source age is in [0, 15000) ms and whose ping is not
         * negative. It holds at most the 12 newest from the last minute. remove(id, this) leaves
         * any replacement job in place, and when there are over 256 rooms, stale rooms and their
         * history are dropped.
         */
        @Override public void run(){try{if(epoch!=generation.get())return;if(id.equals("health")){int result;try{result=LobbyApi.lobbyLatency();}catch(Exception e){result=-2;}if(epoch==generation.get()){health=result;healthAt=System.currentTimeMillis();}return;}Sample next;try{next=new Sample(LobbyApi.roomLatency(id),System.currentTimeMillis(),"");}catch(Exception e){next=new Sample(null,System.currentTimeMillis(),Errors.describe(e));}if(epoch!=generation.get())return;rooms.put(id,next);Sample saved=next;if(next.value()!=null&&next.value().sampleAgeMs()>=0&&next.value().sampleAgeMs()<15_000&&next.ping()>=0)history.compute(id,(k,old)->{ArrayList<Sample> values=new ArrayList<>();if(old!=null)old.stream().filter(s->saved.at()-s.at()<60_000).forEach(values::add);values.add(saved);return List.copyOf(values.subList(Math.max(0,values.size()-12),values.size()));});}finally{pending.remove(id,this);if(rooms.size()>256){rooms.entrySet().removeIf(e->System.currentTimeMillis()-e.getValue().at()>60_000);history.keySet().removeIf(k->!rooms.containsKey(k));}}}
    }
}
