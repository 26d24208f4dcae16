package elritec.apps.oneminute.api;

import java.util.List;

/**
 * One page of a feed. A null pagingKey means there is no further page; otherwise it is sent back
 * as paging_key to get the next one.
 */
public class BaseFeedResponse {

    public String pagingKey;
    public List<HomeFeedItem> posts;
}
