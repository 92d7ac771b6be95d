package com.pelnono.platform.sharing;

import java.util.ArrayList;

// Stores a sequential queue of sending/receiving requests

public class SharingQueue {

	// The sequential list of queued requests
	private ArrayList queue;

	// Creates a new, empty SharingQueue
	public SharingQueue() {
		queue = new ArrayList();
    }

	// Adds an IncomingRequest to the queue.
	public synchronized void addReceiveRequest(IncomingRequest ir) {
		// Add the request to the queue
		queue.add(ir);
		// Wakes one thread blocked in nextRequest.
		notify();
    }

	// Adds an OutgoingRequest to the queue.
	public synchronized void addSendRequest(OutgoingRequest or) {
		// Add the request to the queue
		queue.add(or);
		notify();
    }

	// Removes and returns the next SharingRequest off the queue, waiting
	// until one is available.
	synchronized SharingRequest nextRequest() {
		// Wait for a request to become available
		while (queue.size() == 0) {
			try {
				wait();
            } catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
            }
        }

		// Return the request
		return (SharingRequest) queue.remove(0);
    }

}
