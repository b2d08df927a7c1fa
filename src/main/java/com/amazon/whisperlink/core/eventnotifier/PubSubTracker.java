/*
 * Keeps an in-memory publish/subscribe event registry nested as device UUID, then publisher
 * Description (ordered by DescriptionComparator), then property key to a PropertySubscriptions
 * holder, with the Device objects kept in a parallel map by UUID. Publishers register properties
 * and report changes. Subscribers are added under numbered subscription ids whose lifetimes are
 * tracked by one shared SubsExpirationTracker and can be renewed or cancelled. Store changes run
 * under the instance monitor, while Observable notifications carrying a PropertiesHolder run
 * afterwards under a separate observableLock. getNotifiableSubscribers, getNotifiableProperties
 * and updatePropertyMetadata then answer which callbacks get which properties, and each
 * publisher's map holds a sentinel entry under the all-available-properties key for
 * whole-publisher subscriptions.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.service.event.SubscriptionResult;
import com.amazon.whisperlink.service.event.SubscriptionResultReason;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WPENValidationUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class PubSubTracker extends Observable implements TimeChangeEventListener {
   private static final String TAG = "WPEN.PubSubTracker";
   /**
    * Ten minutes (600000 ms); the private constructor uses it, and every subscriber lookup in this
    * class passes this constant to PropertySubscriptions rather than the instance lifetime.
    */
   static final long DEFAULT_EXPIRATION_TIME_IN_MILLIS = 600000L;
   /**
    * Guards the setChanged/notifyObservers pairs and is separate from the instance monitor, so
    * observer callbacks run without holding the lock that guards the stores; notifications are
    * serialized only with one another.
    */
   private final Object observableLock = new Object();
   /**
    * Callback check used by addSubscriber; it is package-private and non-final so it can be
    * replaced, and by default it defers to WPENValidationUtil.
    */
   Validator validator = new Validator() {
      public boolean isCallbackValid(DeviceCallback callback) {
         return WPENValidationUtil.isCallbackValid(callback);
      }
   };
   /**
    * Optional; when set, publisherPropertiesChanged calls it outside both locks, before the
    * observers are notified.
    */
   private PubSubChangeListener listener;
   private DescriptionComparator descriptionComparator = new DescriptionComparator();
   /**
    * Last id handed out; getNextSubscriptionId pre-increments it, so the first subscription gets
    * "2".
    */
   private int subscriptionId = 1;
   private final SubsExpirationTracker expirationTracker = new SubsExpirationTracker();
   /**
    * Lifetime returned in each SubscriptionReply and given to the expiration tracker for new and
    * renewed subscriptions.
    */
   private final long expirationTimeInMillis;
   /**
    * Device UUID to publishers to property key to subscriptions; only the top level is a
    * ConcurrentHashMap, while the inner TreeMap and HashMap levels rely on the instance monitor.
    */
   private final Map<String, Map<Description, Map<String, PropertySubscriptions>>> devicePublisherStore;
   /**
    * One Device per UUID, filled the first time a UUID is seen; deregisterAllProperties removes
    * nothing from it.
    */
   private final Map<String, Device> devicesStore;

   /**
    * Package-private so a different lifetime can be set; the singleton goes through the private
    * constructor and gets the ten-minute default.
    */
   PubSubTracker(long expirationTimeInMillis) {
      this.expirationTimeInMillis = expirationTimeInMillis;
      this.devicePublisherStore = new ConcurrentHashMap<String, Map<Description, Map<String, PropertySubscriptions>>>();
      this.devicesStore = new ConcurrentHashMap<String, Device>();
   }

   private PubSubTracker() {
      this(DEFAULT_EXPIRATION_TIME_IN_MILLIS);
   }

   /**
    * The instance is built on the first call, through the holder class below.
    */
   public static PubSubTracker getSingletonInstance() {
      return PubSubTracker.SingletonHolder.INSTANCE;
   }

   /**
    * Validates everything first, registers each property under the instance monitor without
    * per-property notifications, then notifies observers once with the whole list marked
    * non-extended. Invalid input changes nothing and returns UNSUCCESSFUL_INVALID_PARAMS.
    */
   public ResultCode registerProperties(Device sourceDevice, Description publisher, List<Property> properties) {
      if (WPENValidationUtil.isDeviceValid(sourceDevice) && WPENValidationUtil.isPublisherValid(publisher) && WPENValidationUtil.arePropertiesValid(properties)) {
         synchronized(this) {
            Iterator<Property> propertyIterator = properties.iterator();

            while(propertyIterator.hasNext()) {
               Property property = propertyIterator.next();
               this.registerProperty(sourceDevice, publisher, property, false, false);
            }
         }

         // setChanged is needed because Observable.notifyObservers does nothing unless the changed
         // flag is set, and it clears the flag again afterwards.
         synchronized(this.observableLock) {
            this.setChanged();
            this.notifyObservers(new PropertiesHolder(sourceDevice, publisher, properties, false));
            return ResultCode.SUCCESSFUL;
         }
      } else {
         Log.debug(TAG, "registerProperties: Invalid parameter(s). All Params : Device :" + WhisperLinkUtil.printDeviceUuid(sourceDevice) + ": Publisher :" + publisher + ": Properties :" + properties);
         return ResultCode.UNSUCCESSFUL_INVALID_PARAMS;
      }
   }

   /**
    * Same flow as registerProperties, but each property is stored as extended and the single
    * observer notification carries extended set to true.
    */
   public ResultCode registerExtendedProperties(Device sourceDevice, Description publisher, List<Property> properties) {
      if (WPENValidationUtil.isDeviceValid(sourceDevice) && WPENValidationUtil.isPublisherValid(publisher) && WPENValidationUtil.arePropertiesValid(properties)) {
         synchronized(this) {
            Iterator<Property> propertyIterator = properties.iterator();

            while(propertyIterator.hasNext()) {
               Property property = propertyIterator.next();
               this.registerProperty(sourceDevice, publisher, property, false, true);
            }
         }

         synchronized(this.observableLock) {
            this.setChanged();
            this.notifyObservers(new PropertiesHolder(sourceDevice, publisher, properties, true));
            return ResultCode.SUCCESSFUL;
         }
      } else {
         Log.debug(TAG, "registerExtendedProperties: Invalid parameter(s). All Params : Device :" + WhisperLinkUtil.printDeviceUuid(sourceDevice) + ": Publisher :" + publisher + ": Properties :" + properties);
         return ResultCode.UNSUCCESSFUL_INVALID_PARAMS;
      }
   }

   /**
    * Creates missing device and publisher levels, then inserts or updates one property; both
    * public callers pass notifyObservers false and notify once per batch. Java monitors are
    * reentrant, so synchronizing again inside their block does not block.
    */
   private void registerProperty(Device sourceDevice, Description publisher, Property property, boolean notifyObservers, boolean extended) {
      synchronized(this) {
         // The Device object is stored only when its UUID first appears, so later calls with the
         // same UUID keep the first object.
         if (!this.devicePublisherStore.containsKey(sourceDevice.getUuid())) {
            this.devicesStore.put(sourceDevice.getUuid(), sourceDevice);
            this.devicePublisherStore.put(sourceDevice.getUuid(), new TreeMap<>(new DescriptionComparator()));
         }

         Map<Description, Map<String, PropertySubscriptions>> publisherMap = this.devicePublisherStore.get(sourceDevice.getUuid());
         // A new publisher always gets the sentinel all-properties entry, created with the
         // extended flag of whichever property is registered first.
         if (!publisherMap.containsKey(publisher)) {
            publisherMap.put(publisher, new HashMap<>());
            Property allPropertyHolder = new Property("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES", null);
            publisherMap.get(publisher).put(allPropertyHolder.key, new PropertySubscriptions(allPropertyHolder, extended));
         }

         Log.debug(TAG, "Registering property :" + property + ": publisher :" + publisher + ": extended :" + extended);
         Map<String, PropertySubscriptions> propertyMap = publisherMap.get(publisher);
         // A key already present, such as a placeholder made by addSubscriber with a null value,
         // keeps its holder and subscribers; only the extended flag and the value are overwritten.
         // Example: a key registered plain and later through registerExtendedProperties becomes
         // extended.
         if (!propertyMap.containsKey(property.key)) {
            propertyMap.put(property.key, new PropertySubscriptions(property, extended));
         } else {
            PropertySubscriptions prop = propertyMap.get(property.key);
            Log.info(TAG, "Pseudo property registered already. Original extension value :" + prop.isPropertyExtended());
            if (prop.isPropertyExtended() != extended) {
               prop.setExtended(extended);
            }

            prop.setValue(property.value);
         }
      }

      if (notifyObservers) {
         synchronized(this.observableLock) {
            this.setChanged();
            this.notifyObservers(new PropertiesHolder(sourceDevice, publisher, property, extended));
         }
      }

   }

   /**
    * Collects the live subscribers of every property of the publisher, sentinel included, then
    * drops the publisher and, if it was the device's last one, the device level. The list is not
    * de-duplicated: a callback subscribed to two properties appears twice. Invalid or unknown
    * input yields an empty list.
    */
   public synchronized List<DeviceCallback> deregisterAllProperties(Device sourceDevice, Description publisher, long updatedTimeInMillis) {
      List<DeviceCallback> subscribers = new ArrayList<>();
      if (WPENValidationUtil.isDeviceValid(sourceDevice) && WPENValidationUtil.isPublisherValid(publisher)) {
         Map<String, PropertySubscriptions> propertyMap = this.getProperties(sourceDevice, publisher);
         if (propertyMap == null) {
            Log.warning(TAG, "deregisterAllProperties: Subscriptions not present for publisher :" + publisher + " from device :" + WhisperLinkUtil.printDeviceUuid(sourceDevice));
         } else {
            Iterator<String> propertiesIterator = propertyMap.keySet().iterator();

            while(propertiesIterator.hasNext()) {
               String key = propertiesIterator.next();
               // Uses the default expiration time, whatever was passed to the constructor.
               subscribers.addAll(propertyMap.get(key).getLiveSubscribers(this.expirationTracker, updatedTimeInMillis, DEFAULT_EXPIRATION_TIME_IN_MILLIS));
            }

            this.devicePublisherStore.get(sourceDevice.getUuid()).remove(publisher);
            // Removing the emptied device level makes getPublisherStore report the device as
            // absent again, and a later registerProperty rebuilds the levels and stores the Device
            // again.
            if (this.devicePublisherStore.get(sourceDevice.getUuid()).isEmpty()) {
               this.devicePublisherStore.remove(sourceDevice.getUuid());
            }
         }
      } else {
         Log.error(TAG, "registerProperties: Invalid parameter(s). All Params : Device :" + WhisperLinkUtil.printDeviceUuid(sourceDevice) + ": Publisher :" + publisher);
      }

      return subscribers;
   }

   /**
    * Returns false both for a plain property and for one that is not tracked, so the result alone
    * does not tell the two apart.
    */
   public synchronized boolean isPropertyExtended(Device sourceDevice, Description publisher, Property property) {
      boolean propertyExtended = false;
      Map<String, PropertySubscriptions> propertyMap = this.getProperties(sourceDevice, publisher);
      if (propertyMap != null && propertyMap.containsKey(property.key)) {
         propertyExtended = propertyMap.get(property.key).isPropertyExtended();
      } else {
         Log.debug(TAG, "isPropertyExtended: Subscriptions not present for Property :" + property + " of publisher :" + publisher + " from device :" + WhisperLinkUtil.printDeviceUuid(sourceDevice));
      }

      return propertyExtended;
   }

   /**
    * Builds, for each callback, the list of changed properties it should hear about. Callbacks
    * come from each property's own subscribers merged with the sentinel's subscribers, and the
    * extended flag stored on the holder decides how the property is added. Example: volume
    * (extended) with subscriber A, mute with B, sentinel with C gives A→[volume ext], B→[mute],
    * C→[volume ext, mute].
    */
   public synchronized Map<DeviceCallback, PropertiesList> getNotifiableSubscribers(Device sourceDevice, Description publisher, List<Property> properties, long updatedTimeInMillis) {
      Map<DeviceCallback, PropertiesList> notifiableSubscribers = new HashMap<>();
      Map<String, PropertySubscriptions> propertyMap = this.getProperties(sourceDevice, publisher);
      if (propertyMap == null) {
         Log.warning(TAG, "getNotifiableSubscribers: Could not get subscriptions of publisher :" + publisher + " from device :" + WhisperLinkUtil.printDeviceUuid(sourceDevice));
      } else {
         // Every property map created by registerProperty or addSubscriber holds this sentinel,
         // and this lookup relies on it.
         PropertySubscriptions subsForAllProps = propertyMap.get("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES");
         // The sentinel's subscribers are fetched once and reused for every changed property.
         List<DeviceCallback> callbacksAllProps = subsForAllProps.getNotifiableSubscribers(subsForAllProps.getProperty(), this.expirationTracker, updatedTimeInMillis, DEFAULT_EXPIRATION_TIME_IN_MILLIS);
         Iterator<Property> propertyIterator = properties.iterator();

         // The outer loop body runs once: it returns as soon as the property iterator is
         // exhausted.
         while(true) {
            while(propertyIterator.hasNext()) {
               Property property = propertyIterator.next();
               PropertySubscriptions subscriptions = propertyMap.get(property.key);
               // Keys not registered for the publisher are skipped rather than rejected.
               if (subscriptions == null) {
                  Log.debug(TAG, "Subscriptions for property :" + property + ": are null");
               } else {
                  boolean isExtended = subscriptions.isPropertyExtended();
                  List<DeviceCallback> callbacks = subscriptions.getNotifiableSubscribers(property, this.expirationTracker, updatedTimeInMillis, DEFAULT_EXPIRATION_TIME_IN_MILLIS);
                  // The set collapses a callback that is both a direct and an all-properties
                  // subscriber, so the property goes into its list once.
                  Set<DeviceCallback> mergedCallbacks = new HashSet<>();
                  mergedCallbacks.addAll(callbacks);
                  if (!callbacksAllProps.isEmpty()) {
                     mergedCallbacks.addAll(callbacksAllProps);
                  }

                  Iterator<DeviceCallback> callbackIterator = mergedCallbacks.iterator();

                  while(callbackIterator.hasNext()) {
                     DeviceCallback callback = callbackIterator.next();
                     if (!notifiableSubscribers.containsKey(callback)) {
                        notifiableSubscribers.put(callback, new PropertiesList());
                     }

                     if (isExtended) {
                        Log.debug(TAG, "Adding Extended property :" + property + ": to callback :" + WhisperLinkUtil.printDeviceCallback(callback));
                        notifiableSubscribers.get(callback).addExtendedProperty(property);
                     } else {
                        Log.debug(TAG, "Adding property :" + property + ": to callback :" + WhisperLinkUtil.printDeviceCallback(callback));
                        notifiableSubscribers.get(callback).addProperty(property);
                     }
                  }
               }
            }

            return notifiableSubscribers;
         }
      }

      return notifiableSubscribers;
   }

   /**
    * Stops expiry tracking first, then strips the id from every property of every publisher of
    * this device only; the same id under other devices remains. An unknown device leaves only the
    * tracking change.
    */
   public synchronized void cancelSubscription(Device sourceDevice, String subscriptionId) {
      this.stopTrackingExpiration(subscriptionId);
      Map<Description, Map<String, PropertySubscriptions>> publisherMap = this.getPublisherStore(sourceDevice);
      if (publisherMap != null) {
         Iterator<Description> publisherIterator = publisherMap.keySet().iterator();

         while(publisherIterator.hasNext()) {
            Description publisher = publisherIterator.next();
            Map<String, PropertySubscriptions> properties = publisherMap.get(publisher);
            Iterator<String> keyIterator = properties.keySet().iterator();

            while(keyIterator.hasNext()) {
               String propKey = keyIterator.next();
               properties.get(propKey).removeSubscriberWithId(subscriptionId);
            }
         }
      }

   }

   /**
    * Allocates an id and starts its expiry clock, creates the device and publisher levels if
    * absent, makes sure each requested key has a holder, then attaches the callback under that id.
    * Input failing validation returns NO_PROPERTIES_SUBSCRIBED with INVALID_PARAMS and no id.
    */
   public synchronized SubscriptionReply addSubscriber(Device sourceDevice, Description publisher, DeviceCallback subscriber, List<PropertySubscriptionInfo> propertiesInfo) {
      SubscriptionReply reply = new SubscriptionReply();
      if (WPENValidationUtil.isDeviceValid(sourceDevice) && WPENValidationUtil.isPublisherValid(publisher) && WPENValidationUtil.arePropertiesInfoValid(propertiesInfo) && this.validator.isCallbackValid(subscriber)) {
         reply.subscriptionId = this.getNextSubscriptionId();
         reply.expirationTimeInMillis = this.getExpirationTimeInMillis();
         // Tracking starts before any property is attached; the zero-subscription outcome below
         // stops it again.
         this.startTrackingExpiration(reply.subscriptionId, reply.expirationTimeInMillis);
         reply.subscribedProperties = new ArrayList<>();
         Map<Description, Map<String, PropertySubscriptions>> publisherMap = this.getPublisherStore(sourceDevice);
         if (publisherMap == null) {
            Log.debug(TAG, "Publisher & Device not present :" + publisher + ":" + WhisperLinkUtil.printDeviceUuid(sourceDevice));
            this.devicesStore.put(sourceDevice.getUuid(), sourceDevice);
            publisherMap = new TreeMap<>(new DescriptionComparator());
            publisherMap.put(publisher, new HashMap<>());
            this.devicePublisherStore.put(sourceDevice.getUuid(), publisherMap);
         } else if (!publisherMap.containsKey(publisher)) {
            Log.info(TAG, "Publisher not yet registered :" + publisher);
            publisherMap.put(publisher, new HashMap<>());
         }

         Map<String, PropertySubscriptions> propertyMap = publisherMap.get(publisher);
         boolean subscribingBeforeRegistering = false;
         Iterator<PropertySubscriptionInfo> iterator;
         // An empty map means the publisher has not registered anything yet; only the sentinel is
         // added here and the requested keys are created in the loop below.
         if (propertyMap.isEmpty()) {
            Log.info(TAG, "Not properties yet for publisher :" + publisher);
            subscribingBeforeRegistering = true;
            Property allPropertyHolder = new Property("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES", null);
            propertyMap.put(allPropertyHolder.key, new PropertySubscriptions(allPropertyHolder, false));
         } else {
            // For a registered publisher, unknown requested keys get non-extended placeholders
            // with a null value, which registerProperty later fills in while keeping their
            // subscribers.
            iterator = propertiesInfo.iterator();

            while(iterator.hasNext()) {
               PropertySubscriptionInfo info = iterator.next();
               if (!propertyMap.containsKey(info.key)) {
                  propertyMap.put(info.key, new PropertySubscriptions(new Property(info.key, null), false));
               }
            }
         }

         boolean subscribeToAllProperties = false;
         iterator = propertiesInfo.iterator();

         Iterator<String> keyIterator;
         // An entry with the sentinel key anywhere in the list turns the request into a
         // whole-publisher subscription.
         while(iterator.hasNext()) {
            PropertySubscriptionInfo info = iterator.next();
            if ("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES".equals(info.key)) {
               subscribeToAllProperties = true;
            }
         }

         // Attaches the callback to each existing concrete property, skipping the sentinel itself,
         // so properties registered afterwards are not covered by this subscription. All of them
         // use the notification policy of the first list entry, whichever entry held the sentinel
         // key.
         if (subscribeToAllProperties && !subscribingBeforeRegistering) {
            keyIterator = propertyMap.keySet().iterator();

            while(keyIterator.hasNext()) {
               String propKey = keyIterator.next();
               if (!"com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES".equals(propKey)) {
                  PropertySubscriptions holder = propertyMap.get(propKey);
                  holder.addSubscriber(new PropertySubscriber(subscriber, propertiesInfo.get(0).notificationPolicy, reply.subscriptionId));
                  Log.debug(TAG, "Adding subscriber (in subscribing all properties) :" + WhisperLinkUtil.printDeviceCallback(subscriber) + ": prop :" + holder.getProperty().key + ": publisher :" + publisher + ": subs id :" + reply.subscriptionId + ": notification policy :" + (propertiesInfo.get(0).notificationPolicy != null && propertiesInfo.get(0).notificationPolicy.policyType != null ? propertiesInfo.get(0).notificationPolicy.policyType.getValue() : -1) + ": notification value :" + (propertiesInfo.get(0).notificationPolicy != null ? propertiesInfo.get(0).notificationPolicy.policyValue : "NOTHING_PRESENT"));
                  reply.subscribedProperties.add(holder.getProperty());
               }
            }

            reply.reason = SubscriptionResultReason.ALL_PROPERTIES_AVAILABLE;
            reply.result = SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED;
         } else {
            PropertySubscriptions holder;
            iterator = propertiesInfo.iterator();

            while(iterator.hasNext()) {
               PropertySubscriptionInfo info = iterator.next();
               // Before registration each requested key, the sentinel key included, gets a fresh
               // holder that replaces any holder already there, so requesting the sentinel key
               // replaces the sentinel added above.
               if (subscribingBeforeRegistering) {
                  Log.debug(TAG, "Adding property when subcribing :" + info.key);
                  Property property = new Property(info.key, null);
                  propertyMap.put(property.key, new PropertySubscriptions(property, false));
               }

               if (!propertyMap.containsKey(info.key)) {
                  Log.debug(TAG, "Cannot happen! Property map doesn't contain a property that needs to be subscribed :" + info.key);
                  reply.reason = SubscriptionResultReason.PROPERTY_NOT_EXPOSED;
               } else {
                  holder = propertyMap.get(info.key);
                  holder.addSubscriber(new PropertySubscriber(subscriber, info.notificationPolicy, reply.subscriptionId));
                  Log.debug(TAG, "Adding subscriber :" + WhisperLinkUtil.printDeviceCallback(subscriber) + ": prop :" + info.key + ": publisher :" + publisher + ": subs id :" + reply.subscriptionId + ": policy :" + (info.notificationPolicy != null && info.notificationPolicy.policyType != null ? info.notificationPolicy.policyType.getValue() : -1) + ": val :" + (info.notificationPolicy != null ? info.notificationPolicy.policyValue : "NOT_PRESENT"));
                  // The sentinel is never listed in subscribedProperties, so it does not count
                  // toward the totals compared below.
                  if (!"com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES".equals(info.key)) {
                     reply.reason = SubscriptionResultReason.ALL_PROPERTIES_AVAILABLE;
                     reply.subscribedProperties.add(holder.getProperty());
                  }
               }
            }

            // Pre-registration subscriptions always report full success. Otherwise the count of
            // subscribed properties is compared with the request: 3 requested and 3 subscribed
            // gives ALL, 0 gives NO, and 2 gives FEW.
            if (subscribingBeforeRegistering) {
               reply.result = SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED;
               reply.reason = SubscriptionResultReason.ALL_PROPERTIES_AVAILABLE;
            } else if (reply.subscribedProperties.size() == propertiesInfo.size()) {
               reply.result = SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED;
            } else if (reply.subscribedProperties.size() == 0) {
               reply.result = SubscriptionResult.NO_PROPERTIES_SUBSCRIBED;
               // A subscription with nothing attached stops its expiry tracking, so the id does
               // not stay tracked.
               this.stopTrackingExpiration(reply.subscriptionId);
            } else {
               reply.result = SubscriptionResult.FEW_PROPERTIES_SUBSCRIBED;
            }
         }
      } else {
         Log.error(TAG, "registerProperties: Invalid parameter(s). All Params : Device :" + WhisperLinkUtil.printDeviceUuid(sourceDevice) + ": Publisher :" + publisher + ": Properties Info :" + propertiesInfo + ": callback :" + WhisperLinkUtil.printDeviceCallback(subscriber));
         reply.result = SubscriptionResult.NO_PROPERTIES_SUBSCRIBED;
         reply.reason = SubscriptionResultReason.INVALID_PARAMS;
      }

      return reply;
   }

   /**
    * Restarts the expiry clock for the id from now with the configured lifetime; the store is not
    * consulted, so any id string gets RENEWED and an empty property list.
    */
   public synchronized SubscriptionReply renewSubscription(String subscriptionId) {
      Log.info(TAG, "Renewing subscription :" + subscriptionId);
      SubscriptionReply reply = new SubscriptionReply();
      reply.subscriptionId = subscriptionId;
      reply.expirationTimeInMillis = this.getExpirationTimeInMillis();
      this.startTrackingExpiration(subscriptionId, reply.expirationTimeInMillis);
      reply.result = SubscriptionResult.RENEWED;
      reply.reason = SubscriptionResultReason.RENEWAL_SUCCESSFUL;
      reply.subscribedProperties = new ArrayList<>();
      return reply;
   }

   /**
    * Validates the whole batch before changing anything, so one invalid or unregistered key aborts
    * with no value updated. It then stores the new values, splits the batch by each holder's
    * stored extended flag, calls the listener and notifies observers up to twice, extended first.
    * Example: [a extended, b plain] yields one PropertiesHolder with [a] and true, then one with
    * [b] and false.
    */
   public ResultCode publisherPropertiesChanged(Device sourceDevice, Description publisher, List<Property> changedProperties) {
      if (WPENValidationUtil.isDeviceValid(sourceDevice) && WPENValidationUtil.isPublisherValid(publisher) && changedProperties != null && changedProperties.size() != 0) {
         List<Property> extendedProperties = new ArrayList<>(changedProperties.size());
         List<Property> nonExtendedProperties = new ArrayList<>(changedProperties.size());
         synchronized(this) {
            Map<String, PropertySubscriptions> propertiesMap = this.getProperties(sourceDevice, publisher);
            if (propertiesMap == null) {
               Log.warning(TAG, "publisherPropertiesChanged: Could not get subscriptions of publisher :" + publisher + " from device :" + WhisperLinkUtil.printDeviceUuid(sourceDevice));
               return ResultCode.UNSUCCESSFUL_PUBLISHER_NOT_REGISTERED;
            }

            Iterator<Property> iterator = changedProperties.iterator();

            while(iterator.hasNext()) {
               Property property = iterator.next();
               if (!WPENValidationUtil.isPropertyValid(property)) {
                  Log.debug(TAG, "publisherPropertiesChanged: Invalid parameter(s). Properties :" + changedProperties);
                  return ResultCode.UNSUCCESSFUL_INVALID_PARAMS;
               }

               if (!propertiesMap.containsKey(property.key)) {
                  Log.debug(TAG, "Properties are not registered :" + changedProperties + ": All props :" + propertiesMap.keySet());
                  return ResultCode.UNSUCCESSFUL_PROPERTIES_NOT_REGISTERED;
               }
            }

            // Every key was checked above, so the null test below is only a guard.
            iterator = changedProperties.iterator();

            while(iterator.hasNext()) {
               Property changedProperty = iterator.next();
               Log.debug(TAG, "Properties change notification :" + changedProperty.key + ": publisher :" + publisher);
               PropertySubscriptions propSubscriptions = propertiesMap.get(changedProperty.key);
               if (propSubscriptions != null) {
                  propSubscriptions.setValue(changedProperty.value);
                  if (propSubscriptions.isPropertyExtended()) {
                     extendedProperties.add(changedProperty);
                  } else {
                     nonExtendedProperties.add(changedProperty);
                  }
               }
            }
         }

         // Runs after the instance monitor is released, and the listener gets the original list
         // rather than the split ones.
         if (this.listener != null) {
            this.listener.propertiesChangedNotification(publisher, changedProperties, sourceDevice);
         }

         Log.perf(TAG, "WPENCallBack_PropertiesChanged", "Perf Logging", Log.LogHandler.PerfIndicator.START);
         synchronized(this.observableLock) {
            if (extendedProperties.size() > 0) {
               this.setChanged();
               this.notifyObservers(new PropertiesHolder(sourceDevice, publisher, extendedProperties, true));
            }

            if (nonExtendedProperties.size() > 0) {
               this.setChanged();
               this.notifyObservers(new PropertiesHolder(sourceDevice, publisher, nonExtendedProperties, false));
            }

            return ResultCode.SUCCESSFUL;
         }
      } else {
         Log.debug(TAG, "publisherPropertiesChanged: Invalid parameter(s). All Params : Device :" + WhisperLinkUtil.printDeviceUuid(sourceDevice) + ": Publisher :" + publisher + ": Properties :" + changedProperties);
         return ResultCode.UNSUCCESSFUL_INVALID_PARAMS;
      }
   }

   /**
    * Wraps one property in a list and forwards it; the returned ResultCode is discarded.
    */
   @Deprecated
   public void publisherPropertyChanged(Device sourceDevice, Description publisher, Property changedProperty) {
      List<Property> properties = new ArrayList<>();
      properties.add(changedProperty);
      this.publisherPropertiesChanged(sourceDevice, publisher, properties);
   }

   /**
    * Returns an empty list for an unknown device, null when serviceId is null or no publisher
    * matches, and otherwise every tracked property of the first publisher whose sid equals
    * serviceId, sentinel included. Publishers sharing a sid but differing in access level or
    * security are separate keys, and comparator order (lower accessLevel, then lower security)
    * decides which is found first.
    */
   public synchronized List<Property> getPropertiesForPublisher(Device sourceDevice, String serviceId) {
      List<Property> publisherProperties = null;
      Map<Description, Map<String, PropertySubscriptions>> publisherMap = this.getPublisherStore(sourceDevice);
      if (publisherMap == null) {
         publisherProperties = new ArrayList<>();
      } else {
         Set<Description> descriptions = publisherMap.keySet();
         if (descriptions != null && serviceId != null) {
            Description publisher = null;
            Iterator<Description> descriptionIterator = descriptions.iterator();

            while(descriptionIterator.hasNext()) {
               Description description = descriptionIterator.next();
               if (description.sid.equals(serviceId)) {
                  publisher = description;
                  break;
               }
            }

            if (publisher == null) {
               Log.info(TAG, "publisher is null");
               return null;
            }

            Log.info(TAG, "publisher is :" + publisher);
            Map<String, PropertySubscriptions> propertiesMap = publisherMap.get(publisher);
            Collection<PropertySubscriptions> propSubscriptions = propertiesMap.values();
            publisherProperties = new ArrayList<>();
            Iterator<PropertySubscriptions> subscriptionIterator = propSubscriptions.iterator();

            while(subscriptionIterator.hasNext()) {
               PropertySubscriptions propSubscription = subscriptionIterator.next();
               Log.debug(TAG, "Adding property :" + propSubscription.getProperty() + ": publisher :" + publisher);
               publisherProperties.add(propSubscription.getProperty());
            }
         } else {
            Log.info(TAG, "descriptions or serviceId is null");
         }
      }

      return publisherProperties;
   }

   /**
    * Hands out the live map, not a copy; the synchronized modifier covers only reading the
    * reference, not the caller's later use.
    */
   public synchronized Map<String, Map<Description, Map<String, PropertySubscriptions>>> getDevicePublisherStore() {
      return this.devicePublisherStore;
   }

   /**
    * Also the live map, so callers see later additions directly and outside the monitor.
    */
   public synchronized Map<String, Device> getDevicesStore() {
      return this.devicesStore;
   }

   public SubsExpirationTracker getExpirationTracker() {
      return this.expirationTracker;
   }

   /**
    * Not synchronized itself; in this class its only caller is addSubscriber, which holds the
    * instance monitor.
    */
   String getNextSubscriptionId() {
      return String.valueOf(++this.subscriptionId);
   }

   long getExpirationTimeInMillis() {
      return this.expirationTimeInMillis;
   }

   /**
    * The start time is the current wall-clock time; clock jumps reach the tracker through
    * handleSystemTimeChange.
    */
   void startTrackingExpiration(String subscriptionId, long expirationTimeInMillis) {
      this.expirationTracker.startTracking(subscriptionId, System.currentTimeMillis(), expirationTimeInMillis);
   }

   /**
    * Touches only the tracker; subscribers stay attached to their properties until
    * cancelSubscription removes them.
    */
   public void stopTrackingExpiration(String subscriptionId) {
      this.expirationTracker.stopTracking(subscriptionId);
   }

   /**
    * Null when either the device or the publisher is not tracked; callers treat null as an unknown
    * publisher.
    */
   private synchronized Map<String, PropertySubscriptions> getProperties(Device sourceDevice, Description publisher) {
      Map<Description, Map<String, PropertySubscriptions>> publisherMap = this.getPublisherStore(sourceDevice);
      Map<String, PropertySubscriptions> map;
      if (publisherMap != null && publisherMap.containsKey(publisher)) {
         map = publisherMap.get(publisher);
      } else {
         Log.warning(TAG, "Publisher :" + publisher + " is not tracked.");
         map = null;
      }

      return map;
   }

   /**
    * Null when the store has no entry for the device UUID.
    */
   private synchronized Map<Description, Map<String, PropertySubscriptions>> getPublisherStore(Device sourceDevice) {
      Map<Description, Map<String, PropertySubscriptions>> map;
      if (!this.devicePublisherStore.containsKey(sourceDevice.getUuid())) {
         Log.debug(TAG, "Device with UUID :" + sourceDevice.getUuid() + " not present in store.");
         map = null;
      } else {
         map = this.devicePublisherStore.get(sourceDevice.getUuid());
      }

      return map;
   }

   /**
    * Not synchronized; it holds a single listener that each call replaces, and passing null turns
    * these notifications off.
    */
   public void setListener(PubSubChangeListener listener) {
      this.listener = listener;
   }

   /**
    * For each property key in the map, passes that key's callbacks and the notification time to
    * the matching holder; keys the publisher does not track are logged and skipped, and an unknown
    * publisher changes nothing.
    */
   public synchronized void updatePropertyMetadata(Description publisher, Device sourceDevice, Map<String, List<DeviceCallback>> updatedCallbacks, long notificationTimeInMillis) {
      Map<String, PropertySubscriptions> propSubscriptions = this.getProperties(sourceDevice, publisher);
      if (propSubscriptions == null) {
         Log.debug(TAG, "Could not update properties for :" + WhisperLinkUtil.printDeviceUuid(sourceDevice) + ":" + publisher);
         return;
      }

      Iterator<String> keyIterator = updatedCallbacks.keySet().iterator();

      while(keyIterator.hasNext()) {
         String key = keyIterator.next();
         if (propSubscriptions.containsKey(key)) {
            propSubscriptions.get(key).updatePropertyMetadata(updatedCallbacks.get(key), notificationTimeInMillis);
         } else {
            Log.debug(TAG, "Could not update properties for :" + WhisperLinkUtil.printDeviceUuid(sourceDevice) + ":" + publisher + ". Prop not present :" + key);
         }
      }

   }

   /**
    * Filters the given properties to those this subscriber should be told about: the key must be
    * tracked and the holder's confirmNotification must accept the subscriber and the new value.
    * Order is kept, and an unknown publisher yields an empty list.
    */
   public synchronized List<Property> getNotifiableProperties(Description publisher, Device sourceDevice, DeviceCallback subscriber, List<Property> properties) {
      List<Property> notifiableProperties = new ArrayList<>(properties.size());
      Map<String, PropertySubscriptions> propSubscriptions = this.getProperties(sourceDevice, publisher);
      if (propSubscriptions == null) {
         Log.debug(TAG, "Could not update properties for :" + WhisperLinkUtil.printDeviceUuid(sourceDevice) + ":" + publisher);
         return notifiableProperties;
      }

      Iterator<Property> propertyIterator = properties.iterator();

      while(propertyIterator.hasNext()) {
         Property property = propertyIterator.next();
         if (propSubscriptions.containsKey(property.key) && propSubscriptions.get(property.key).confirmNotification(subscriber, property.value)) {
            notifiableProperties.add(property);
         }
      }

      return notifiableProperties;
   }

   /**
    * Expiry start times are wall-clock readings, so clock changes are passed straight to the
    * tracker.
    */
   public void handleSystemTimeChange() {
      this.expirationTracker.handleSystemTimeChange();
   }

   /**
    * Orders publishers for the TreeMap: null first, then an empty sid before a non-empty one, then
    * sid text, accessLevel and security. Two descriptions with empty sids compare equal, as do
    * ones equal in all three fields, so they share one map entry. Example: sid "x" level 1 against
    * sid "x" level 2 gives -1.
    */
   private static class DescriptionComparator implements Comparator<Description> {
      private DescriptionComparator() {
      }

      public int compare(Description description1, Description description2) {
         int res = 0;
         if (description1 == null && description2 == null) {
            return 0;
         } else if (description1 == null) {
            return -1;
         } else if (description2 == null) {
            return 1;
         } else if (!StringUtil.isEmpty(description1.getSid()) || !StringUtil.isEmpty(description2.getSid())) {
            if (StringUtil.isEmpty(description1.getSid())) {
               return -1;
            } else if (StringUtil.isEmpty(description2.getSid())) {
               return 1;
            } else {
               res = description1.getSid().compareTo(description2.getSid());
               if (res != 0) {
                  return res;
               } else {
                  res = description1.accessLevel - description2.accessLevel;
                  if (res != 0) {
                     return res;
                  } else {
                     res = description1.security - description2.security;
                     return res;
                  }
               }
            }
         } else {
            return 0;
         }
      }
   }

   /**
    * Holder idiom: the JVM initialises this class, and so creates the instance, once on first
    * access to INSTANCE, even with concurrent first callers.
    */
   private static class SingletonHolder {
      public static final PubSubTracker INSTANCE = new PubSubTracker();
   }

   /**
    * Callback check used by addSubscriber, kept as an interface so the validator field can be
    * replaced.
    */
   interface Validator {
      boolean isCallbackValid(DeviceCallback callback);
   }

   /**
    * Told of each accepted change batch before the observers, with the full list and outside both
    * locks.
    */
   public interface PubSubChangeListener {
      void propertiesChangedNotification(Description publisher, List<Property> properties, Device sourceDevice);
   }
}
