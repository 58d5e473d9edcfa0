/*
 * Plain data holder for one shelf product with ids, title, image, price, status and a promoting
 * flag. Only productId and isPromoting can be read back here; the other fields are set-only.
 */
package beans.weixin;

/**
 * 视频号橱窗/直播货架中的商品
 */
public class ProductInfo {

    private String productId;
    private String outProductId;
    private String title;
    private String imgUrl;
    /**
     * 售价（分）
     */
    private Integer sellingPrice;
    private Integer status;
    /**
     * 是否正在讲解，1 表示讲解中
     */
    private Integer isPromoting;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setOutProductId(String outProductId) {
        this.outProductId = outProductId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * The price is an integer count of fen, so 1999 means 19.99 yuan; no conversion happens here.
     */
    public void setSellingPrice(Integer sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getIsPromoting() {
        return isPromoting;
    }

    public void setIsPromoting(Integer isPromoting) {
        this.isPromoting = isPromoting;
    }
}
