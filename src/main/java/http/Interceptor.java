/*
 * Maps a data point and a network response to an online chart request.
 */
package http;

import app.velrarel.OnlineChartRequest;

public interface Interceptor {
	DiaryFragment defaultInstance = new DiaryFragment();
	OnlineChartRequest intercept(DataPoint chain, NetworkResponse res);
}
